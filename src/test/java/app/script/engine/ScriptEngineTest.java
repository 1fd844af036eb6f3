package app.script.engine;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;

public class ScriptEngineTest {

	static final int END = 0xFF;

	// "wait": timer wait of 2 ticks, command 7 with argument 42, wait for the command, end.
	static final int[] WAIT = { 5, 24, 0, 2, 0, 0, 0, 4, 7, 4, 0, 0, 0, 42, 0, 0, 0, 5, 20, END };
	// "branch" (at offset 20): intValues[0] = resolveInt(9); if (intValues[0] == 5) command 1
	// else jump to 51: command 2.
	static final int[] BRANCH = { 5, 18, 1, 0, 0, 9, 0, 0, 0, 0,
			5, 5, 16, 1, 0, 6, 5, 0, 0, 0, 51, 0, 0, 0,
			4, 1, 0, 0, 0, 0, END,
			4, 2, 0, 0, 0, 0, END };

	final StringBuilder calls = new StringBuilder();
	int resolved;
	final ScriptManager manager = new ScriptManager();

	final ValueResolver resolver = new ValueResolver() {
		public int resolveInt(byte key, byte source) {
			calls.append("int").append(key).append(' ');
			return resolved;
		}
		public boolean checkCondition(byte key, byte source) { return true; }
		public byte lookupFlags(byte key, byte source) {
			calls.append("cmd").append(key);
			if (manager.slots[source].argCount > 0) {
				calls.append(':').append(manager.getIntArg(source, (byte) 0));
			}
			calls.append(' ');
			return 2;   // resume the block as soon as the command is done
		}
	};

	/** Writes /st/NAME.std (skipped byte, count, names, LE code offsets, LE length, bytecode) and an empty .str. */
	@Before
	public void writeScript() throws Exception {
		File dir = new File(new File(ScriptEngineTest.class.getResource("/").toURI()), "st");
		dir.mkdirs();
		ByteArrayOutputStream std = new ByteArrayOutputStream();
		std.write(new byte[] { 0, 2, 4, 'w', 'a', 'i', 't', 6, 'b', 'r', 'a', 'n', 'c', 'h' });
		std.write(new byte[] { 0, 0, 0, 0, (byte) WAIT.length, 0, 0, 0 });
		std.write(new byte[] { (byte) (WAIT.length + BRANCH.length), 0, 0, 0 });
		for (int b : WAIT) std.write(b);
		for (int b : BRANCH) std.write(b);
		FileOutputStream out = new FileOutputStream(new File(dir, "se-test.std"));
		out.write(std.toByteArray());
		out.close();
		out = new FileOutputStream(new File(dir, "se-test.str"));
		out.write("0\n".getBytes());
		out.close();

		manager.init(resolver, (byte) 2, (byte) 4, (byte) 4, true, false);
		assertTrue(manager.addScript("se-test"));
	}

	@Test
	public void timerWaitsTicksThenCommandRunsAndBlockEnds() {
		assertEquals(0, manager.resolveName("wait", false));
		manager.tick();   // starts the timer
		manager.tick();   // timer runs out, block made ready
		assertEquals("", calls.toString());
		manager.tick();   // command issued and handed to the resolver
		assertEquals("cmd7:42 ", calls.toString());
		assertTrue(manager.hasPendingWork());
		manager.tick();   // block resumes, ends and is freed
		assertFalse(manager.hasPendingWork());
		assertEquals(-1, manager.resolveName("missing", false));
	}

	@Test
	public void conditionBranchesOnResolvedValue() {
		resolved = 5;
		assertEquals(0, manager.resolveName("branch", true));
		resolved = 6;
		assertEquals(0, manager.resolveName("branch", true));
		assertEquals("int9 cmd1 int9 cmd2 ", calls.toString());
	}
}
