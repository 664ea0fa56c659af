# Build step for the native stand-ins (see Makefile): GNU linkers read '@' in a symbol name as a
# version, so the 32-bit decorated names _Name@N are linked as _Name$N; this renames them in the
# dynamic string table of the 64-bit ELF library argv[1] and rebuilds its SysV hash table.
import struct, sys

with open(sys.argv[1], 'r+b') as f:
    d = bytearray(f.read())
    shoff, = struct.unpack_from('<Q', d, 0x28)
    size, count = struct.unpack_from('<HH', d, 0x3A)
    secs = [struct.unpack_from('<IIQQQQIIQQ', d, shoff + i * size) for i in range(count)]
    sym = next(s for s in secs if s[1] == 11)   # SHT_DYNSYM
    hsh = next(s for s in secs if s[1] == 5)    # SHT_HASH
    strs = secs[sym[6]]
    d[strs[4]:strs[4] + strs[5]] = d[strs[4]:strs[4] + strs[5]].replace(b'$', b'@')
    nbucket, nchain = struct.unpack_from('<II', d, hsh[4])
    bucket, chain = [0] * nbucket, [0] * nchain
    for i in range(1, nchain):
        name = strs[4] + struct.unpack_from('<I', d, sym[4] + 24 * i)[0]
        h = 0
        for c in d[name:d.index(0, name)]:
            h = (h << 4) + c
            h = (h ^ (h >> 24 & 0xF0)) & 0x0FFFFFFF
        chain[i], bucket[h % nbucket] = bucket[h % nbucket], i
    struct.pack_into('<%dI' % (nbucket + nchain), d, hsh[4] + 8, *bucket, *chain)
    f.seek(0)
    f.write(d)
