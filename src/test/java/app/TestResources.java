package app;

import java.io.File;
import java.io.FileOutputStream;

/** Writes test data files into the root of the test classpath, where ResourceReader finds them. */
public final class TestResources {
	public static String write(String name, byte[] data) throws Exception {
		File file = new File(new File(TestResources.class.getResource("/").toURI()), name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return "/" + name;
	}

	public static String write(String name, int[] values) throws Exception {
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			data[i] = (byte) values[i];
		}
		return write(name, data);
	}
}
