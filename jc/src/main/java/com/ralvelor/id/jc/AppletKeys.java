package com.ralvelor.id.jc;

/**
 * A convenience class for managing key vectors.
 */

public class AppletKeys {

	protected OPKey[] keys;

	public AppletKeys(OPKey[] keys) {
		this.keys = keys;
	}

	public OPKey getKey(int keySet, int keyID) {
		int keyIndex = findKeyIndex(keySet, keyID);

		if (keyIndex < 0)
			throw new JCException(-8, null,
					"No such key: " + keySet + '/' + keyID);

		return keys[keyIndex];
	}

	public OPKey[] getKeys() {
		return keys;
	}

	/**
	 * A key with a negative type counts as absent, so it is neither found nor deleted.
	 */
	public OPKey deleteKey(int keySet, int keyID) {
		int keyIndex = findKeyIndex(keySet, keyID);

		if (keyIndex >= 0) {
			OPKey result = keys[keyIndex];
			keys[keyIndex] = null;
			return result;
		}

		return null;
	}

	public OPKey setKey(OPKey key) {
		int keyIndex = findKeyIndex(key.getKeySet(), key.getKeyId());

		if (keyIndex < 0) {
			/*
			 * This is a new key. Store it at the slot given by the
			 * complement of the index, growing the array when that slot is
			 * past its end.
			 */

			keyIndex = ~keyIndex;

			// The array grows by one only when appending. A null slot or a negative-type slot is
			// reused in place.
			if (keyIndex == keys.length) {
				OPKey[] newKeys = new OPKey[keyIndex + 1];
				System.arraycopy(keys, 0, newKeys, 0, keyIndex);
				keys = newKeys;
			}

			keys[keyIndex] = key;

			return key;
		} else {
			OPKey oldKey = keys[keyIndex];
			keys[keyIndex] = key;
			return oldKey;
		}
	}

	/**
	 * Answer the index of the key <var>keySet</var>/<var>keyID</var>. If not
	 * found, or found with a negative key type, answer a negative number being
	 * the bitwise complement of an index where the key should be put.
	 */
	private int findKeyIndex(
		int keySet,
		int keyID) {
		// ~keys.length means append at the end. Any null slot replaces it, and a match ends the
		// search. Example: three keys, no match and no nulls give -4, which is slot 3.
		int result = ~keys.length;

		for (int i = 0; i < keys.length; ++i) {
			if (keys[i] == null) {
				result = ~i;
				continue;
			}

			if (keys[i].keySet == keySet) {
				if (keys[i].keyId == keyID) {
					if (keys[i].keyType < 0)
						result = ~i;
					else
						result = i;

					break;
				}
			}
		}

		return result;
	}

}
