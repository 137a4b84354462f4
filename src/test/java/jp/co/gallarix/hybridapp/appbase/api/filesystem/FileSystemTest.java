package jp.co.gallarix.hybridapp.appbase.api.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.gallarix.hybridapp.appbase.AppHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page writes, appends, reads, copies, lists and removes files through the filesystem API. */
@RunWith(RobolectricTestRunner.class)
public class FileSystemTest {
	@Test
	public void writeAppendReadCopyListAndRemove() throws Exception {
		final AppHarness app = AppHarness.launch();
		app.create("filesystem", "f1");
		final File files = app.activity.getFilesDir();

		// recursive lets createDirectory make notes and notes/sub in one call, and the answer
		// describes the deepest directory by its URL path.
		final JSONObject created = new JSONObject(app.answer("f1", "createDirectory", "{\"path\":\"file:///files/notes/sub\",\"recursive\":true}"));
		assertTrue(created.getBoolean("isDirectory"));
		assertEquals("file:///files/notes/sub", created.getString("path"));
		app.answer("f1", "writeFile", "{\"path\":\"file:///files/notes/a.txt\",\"text\":\"one\"}");
		// append adds to the end instead of replacing, so the file then holds "one+two", which is
		// 7 bytes.
		app.answer("f1", "writeFile", "{\"path\":\"file:///files/notes/a.txt\",\"text\":\"+two\",\"append\":true}");
		// Here the same file is named as a path relative to the files root.
		final JSONObject read = new JSONObject(app.answer("f1", "readFile", "{\"path\":\"notes/a.txt\",\"root\":\"files\"}"));
		assertEquals("one+two", read.getString("text"));
		assertEquals(7, read.getInt("size"));

		final JSONArray copied = new JSONArray(app.answer("f1", "copyFile",
			"{\"source\":{\"path\":\"file:///files/notes\"},\"destination\":{\"path\":\"file:///files/copy\"}}"));
		// Copying notes answers two entries, matching its two children a.txt and sub.
		assertEquals(2, copied.length());
		assertEquals("one+two", new String(Files.readAllBytes(new File(files, "copy/a.txt").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(files, "copy/sub").isDirectory());
		// A recursive listing of copy finds the same two entries.
		assertEquals(2, new JSONArray(app.answer("f1", "getFiles", "{\"path\":\"file:///files/copy\",\"recursive\":true}")).length());

		final JSONArray removed = new JSONArray(app.answer("f1", "removeFile", "{\"path\":\"file:///files/notes\",\"recursive\":true}"));
		// Removing recursively answers three entries, as many as notes, a.txt and sub together.
		assertEquals(3, removed.length());
		assertFalse(new File(files, "notes").exists());
		assertTrue(app.answer("f1", "readFile", "{\"path\":\"file:///files/notes/a.txt\"}").contains("\"code\":1000"));
	}

	@Test
	public void copyOntoAnExistingFileNeedsOverwrite() throws Exception {
		final AppHarness app = AppHarness.launch();
		app.create("filesystem", "f1");
		final File files = app.activity.getFilesDir();
		Files.write(new File(files, "new.txt").toPath(), "new".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(files, "old.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
		// The JSON is left unclosed so that each call can close it with or without extra options.
		final String copy = "{\"source\":{\"path\":\"file:///files/new.txt\"},\"destination\":{\"path\":\"file:///files/old.txt\"}";

		assertTrue(app.answer("f1", "copyFile", copy + "}").contains("\"code\":1002"));
		// The refused copy leaves the destination's contents unchanged.
		assertEquals("old", new String(Files.readAllBytes(new File(files, "old.txt").toPath()), StandardCharsets.UTF_8));
		// overwrite replaces old.txt and removeSource then deletes new.txt, which turns the copy
		// into a move; the answer describes the destination, which now exists.
		assertTrue(new JSONObject(app.answer("f1", "copyFile", copy + ",\"overwrite\":true,\"removeSource\":true}")).getBoolean("exists"));
		assertEquals("new", new String(Files.readAllBytes(new File(files, "old.txt").toPath()), StandardCharsets.UTF_8));
		assertFalse(new File(files, "new.txt").exists());
	}
}
