package com.ralvelor.id.jc.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds a minimal CAP file (format 2.2): package com.test.pkg with one applet, no code. */
public final class TestCapFiles {
	public static final String PACKAGE = "com.test.pkg";
	public static final String PACKAGE_AID = "A000000001", APPLET_AID = "A00000000101";

	private TestCapFiles() {
	}

	/** Writes the CAP file into dir and returns it. */
	public static File minimalCap(File dir) throws IOException {
		byte[] pkgAid = Util.hexStringToByteArray(PACKAGE_AID), appletAid = Util.hexStringToByteArray(APPLET_AID);
		byte[] framework = Util.hexStringToByteArray("A0000000620101");
		byte[][] comps = {
				component(1, cat(Util.hexStringToByteArray("DECAFFED0202040001"), new byte[] { (byte) pkgAid.length }, pkgAid,
						new byte[] { (byte) PACKAGE.length() },
						PACKAGE.getBytes())),
				null, // directory, filled below with the sizes of the others
				component(4, cat(new byte[] { 1, 3, 1, (byte) framework.length }, framework)),
				component(3, cat(new byte[] { 1, (byte) appletAid.length }, appletAid, new byte[2])),
				component(6, new byte[0]), component(7, new byte[1]), component(8, new byte[10]),
				component(5, new byte[2]), component(9, new byte[4]) };
		int[] order = { 0, 1, 3, 2, 7, 4, 5, 6, 8 }; // directory order: header, directory, applet, import, cp, class, method, static, ref
		ByteArrayOutputStream dir33 = new ByteArrayOutputStream();
		for (int i = 0; i < 12; i++) {
			int size = i == 1 ? 33 : i < order.length ? comps[order[i]].length - 3 : 0;
			dir33.write(size >> 8);
			dir33.write(size);
		}
		dir33.write(new byte[] { 0, 0, 0, 0, 0, 0, 1, 1, 0 }); // static sizes, imports, applets, custom
		comps[1] = component(2, dir33.toByteArray());
		String[] names = { "Header", "Directory", "Import", "Applet", "Class", "Method", "StaticField", "ConstantPool", "RefLocation" };
		File f = new File(dir, "test.cap");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			for (int i = 0; i < names.length; i++) {
				z.putNextEntry(new ZipEntry(PACKAGE.replace('.', '/') + "/javacard/" + names[i] + ".cap"));
				z.write(comps[i]);
			}
		}
		return f;
	}

	private static byte[] component(int tag, byte[] body) {
		return cat(new byte[] { (byte) tag, (byte) (body.length >> 8), (byte) body.length }, body);
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.writeBytes(p);
		return out.toByteArray();
	}
}
