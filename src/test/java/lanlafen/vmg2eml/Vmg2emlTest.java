/*
 * Drives the real converter window end to end. Each test queues steps on the SWT display with
 * openAnd, then blocks in window.open until those steps dispose the shell. It then asserts on the
 * files written into a temporary folder. Steps record what they read off widgets into seen,
 * because the assertions only run after the event loop returns. whenDone waits for the conversion
 * thread to end, so later steps see a finished run.
 */
package lanlafen.vmg2eml;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the real window (under Xvfb where there is no display); surefire's working directory is target/. */
public class Vmg2emlTest {
	/**
	 * This is a relative path, so it resolves against the working directory. setUp deletes it so
	 * that each test starts with no saved settings.
	 */
	private static final File SETTING = new File("vmg2eml.xml");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A test that opens the window a second time replaces this with a fresh instance, because the
	 * first instance's shell has been disposed.
	 */
	private Vmg2eml window = new Vmg2eml();
	private File dir;
	private final StringBuilder seen = new StringBuilder(); // what the steps read off the window

	@Before
	public void setUp() {
		dir = tmp.getRoot();
		// The result is ignored because an absent file is fine. The first test relies on its
		// absence to see the default settings written.
		SETTING.delete();
	}

	/** One message of a .vmg file, in CRLF lines. */
	private static String vmsg(String box, String type, String tel, String header, String body) {
		// The trailing empty element makes each message end in CRLF, so concatenated messages stay
		// on separate lines. The empty element after the header gives the blank separator line.
		// For example, header "From: a" and body "x" yield "...From:
		// a\r\n\r\nx\r\nEND:VBODY\r\nEND:VMSG\r\n".
		return String.join("\r\n", "BEGIN:VMSG", "X-IRMC-BOX:" + box, "X-IRMC-TYPE:" + type, "TEL:" + tel,
				"BEGIN:VBODY", header, "", body, "END:VBODY", "END:VMSG", "");
	}

	private void vmg(String name, String... messages) throws IOException {
		// Encodes with the converter's own charset, so the bytes match what it reads back.
		Files.write(new File(dir, name).toPath(), String.join("", messages).getBytes(Vmg2eml.CHARSET));
	}

	private String read(String name, Charset charset) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), charset);
	}

	private String eml(String name) throws IOException {
		return read(name, Charset.forName(Vmg2eml.CHARSET));
	}

	/** Opens the window, runs the steps once it shows, and returns when they close it. */
	private void openAnd(Runnable steps) {
		Display display = Display.getDefault();
		// The queued steps run only once window.open enters the event loop, which is why they are
		// queued before open is called.
		display.asyncExec(steps);
		// close skips an already disposed shell, so this timer does no harm when the steps have
		// closed the window first.
		display.timerExec(60000, this::close); // a broken job must not hang the build
		window.open();
	}

	private void close() {
		if (!window.mainShell.isDisposed()) {
			window.mainShell.dispose();
		}
	}

	/** Runs then on the UI thread once the conversion thread has ended. */
	private void whenDone(Runnable then) {
		Display.getDefault().timerExec(50, () -> {
			// A non-null th_exec means the conversion is still running. Re-arming the timer
			// instead of looping keeps the UI thread free to process the updates the thread posts.
			if (window.th_exec != null) {
				whenDone(then);
			} else {
				then.run();
			}
		});
	}

	private String pane() {
		Control[] children = window.mainShell.getChildren();
		return ((Text) children[children.length - 1]).getText(); // the log pane is the shell's last child
	}

	private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control control : parent.getChildren()) {
			// The Button cast runs only when text is non-null, so label matching applies only to
			// buttons. A null text returns the first control of the type in depth-first order, as
			// used for the progress bar.
			if (type.isInstance(control) && (text == null || text.equals(((Button) control).getText()))) {
				return type.cast(control);
			}
			if (control instanceof Composite) {
				T found = find((Composite) control, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void press(String text) {
		// Firing Selection directly runs the button's listeners without a real click. If no button
		// carries that label, find returns null and this throws.
		find(window.mainShell, Button.class, text).notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void startWritesDefaultSettingsOrLoadsSavedOnes() throws Exception {
		openAnd(() -> {
			seen.append(pane());
			close();
		});
		assertEquals("設定ファイルが存在しないため作成しました。\n", seen.toString());
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(SETTING)) {
			saved.loadFromXML(in);
		}
		// TreeMap sorts the keys, so the comparison does not depend on the iteration order of
		// Properties.
		assertEquals("{complement=true, dir=, sentbox=SENTBOX, useraddr=xxx@docomo.ne.jp, usertel=0x0xxxxxxxx}",
				new TreeMap<>(saved).toString());

		saved.setProperty("complement", "false");
		saved.setProperty("dir", dir.getPath());
		saved.setProperty("usertel", "0311112222");
		try (FileOutputStream out = new FileOutputStream(SETTING)) {
			saved.storeToXML(out, null);
		}
		seen.setLength(0);
		window = new Vmg2eml();
		openAnd(() -> {
			seen.append(window.text_dir.getText()).append(' ').append(window.text_usertel.getText()).append(' ')
					.append(window.button_complement.getSelection()).append(' ').append(window.text_usertel.getEnabled())
					.append(' ').append(window.text_useraddr.getEnabled()).append(' ').append(pane().isEmpty());
			close();
		});
		// The saved dir and tel are loaded, and the unchecked complement box disables both user
		// fields. The pane stays empty because the settings file already existed.
		assertEquals(dir + " 0311112222 false false false true", seen.toString());
	}

	@Test
	public void convertWithoutComplementCopiesEachMessage() throws Exception {
		String first = vmsg("INBOX", "MAIL", "", "From: a@example.com\r\nSubject: 件名", "本文");
		String second = vmsg("SENTBOX", "MAIL", "", "To: b@example.com", "一行目\r\n\r\n三行目");
		vmg("two.vmg", first, second);
		vmg("one.VMG", second);
		openAnd(() -> {
			window.text_dir.setText(dir.getPath());
			window.button_complement.setSelection(false);
			// setSelection fires no event, so the listener is triggered by hand, which disables
			// the user fields.
			window.button_complement.notifyListeners(SWT.Selection, new Event());
			seen.append(window.text_usertel.getEnabled());
			press("実行");
			whenDone(() -> {
				seen.append(' ').append(find(window.mainShell, ProgressBar.class, null).getSelection())
						.append(' ').append(pane().endsWith("変換完了\n"));
				close();
			});
		});
		assertEquals("false 100 true", seen.toString());
		// CRLF becomes LF, and the BEGIN, END and VBODY lines are dropped. The box, type and tel
		// lines are kept unchanged.
		String secondEml = "X-IRMC-BOX:SENTBOX\nX-IRMC-TYPE:MAIL\nTEL:\nTo: b@example.com\n\n一行目\n\n三行目\n";
		// A file holding two messages yields numbered names -0001 and -0002. A single message
		// keeps the base name, and the upper-case .VMG extension is picked up too.
		assertEquals("X-IRMC-BOX:INBOX\nX-IRMC-TYPE:MAIL\nTEL:\nFrom: a@example.com\nSubject: 件名\n\n本文\n",
				eml("two-0001.eml"));
		assertEquals(secondEml, eml("two-0002.eml"));
		assertEquals(secondEml, eml("one.eml"));
		assertTrue(read("vmg2eml.log", UTF_8).endsWith("変換完了\n"));
		assertTrue(new String(Files.readAllBytes(SETTING.toPath()), UTF_8).contains("<entry key=\"complement\">false</entry>"));
	}

	@Test
	public void convertWithComplementFillsUserAndSmsFields() throws Exception {
		vmg("mix.vmg",
				vmsg("SENTBOX", "MAIL", "", "From: \r\nTo: b@example.com", "送信"),
				vmsg("INBOX", "MAIL", "", "From: b@example.com\r\nTo: ", "受信"),
				vmsg("INBOX", "SMS", "09011112222", "Subject: x\r\nCHARSET=SHIFT_JIS\r\nENCODING=QUOTED-PRINTABLE",
						"=82=A0=\r\n=82=A2"),
				vmsg("SENTBOX", "SMS", "", "Subject: 08033334444", "SMS"));
		openAnd(() -> {
			window.text_dir.setText(dir.getPath());
			window.text_usertel.setText("090-9999-8888");
			window.text_useraddr.setText("me@docomo.ne.jp");
			press("実行");
			whenDone(this::close);
		});
		// With complement on, the copied vmg lines gain a VMG- prefix. The empty From of a SENTBOX
		// mail, or the empty To of an INBOX mail, is filled with the user address.
		assertEquals("VMG-X-IRMC-BOX:SENTBOX\nVMG-X-IRMC-TYPE:MAIL\nVMG-TEL:\nFrom: me@docomo.ne.jp\nTo: b@example.com\n\n送信\n",
				eml("mix-0001.eml"));
		assertEquals("VMG-X-IRMC-BOX:INBOX\nVMG-X-IRMC-TYPE:MAIL\nVMG-TEL:\nFrom: b@example.com\nTo: me@docomo.ne.jp\n\n受信\n",
				eml("mix-0002.eml"));
		// For a received SMS, TEL becomes From and the user tel becomes To with its hyphens
		// removed. The subject is replaced by the box. The quoted-printable body is joined across
		// its soft line break and stored as decoded Shift_JIS text.
		assertEquals("VMG-X-IRMC-BOX:INBOX\nVMG-X-IRMC-TYPE:SMS\nVMG-TEL:09011112222\nFrom: 09011112222\nTo: 09099998888\n"
				+ "Subject: (SMS:INBOX)\nContent-Type: text/plain; charset=Shift_JIS\nContent-Transfer-Encoding: 8bit\n\nあい\n",
				eml("mix-0003.eml"));
		// For a sent SMS, the recipient comes from the Subject line.
		assertEquals("VMG-X-IRMC-BOX:SENTBOX\nVMG-X-IRMC-TYPE:SMS\nVMG-TEL:\nFrom: 09099998888\nTo: 08033334444\n"
				+ "Subject: (SMS:SENTBOX)\n\nSMS\n", eml("mix-0004.eml"));
		assertTrue(read("vmg2eml.log", UTF_8).contains("mix-0003.eml: [Box] INBOX, [isSMS] true"));
	}

	@Test
	public void incompleteSettingsOrMissingFolderConvertNothing() throws Exception {
		vmg("one.vmg", vmsg("INBOX", "MAIL", "", "From: b@example.com", "本文"));
		File missing = new File(dir, "missing");
		openAnd(() -> {
			window.text_dir.setText(dir.getPath());
			window.text_useraddr.setText("");
			press("実行");
			Display.getDefault().asyncExec(() -> { // after the log pane has taken the message
				seen.append(pane()).append(window.th_exec).append('\n');
				window.text_dir.setText(missing.getPath());
				window.text_useraddr.setText("me@docomo.ne.jp");
				press("実行");
				whenDone(() -> {
					seen.append(pane());
					close();
				});
			});
		});
		// The message argument shows the real pane text on failure. A null th_exec after the first
		// press shows that no thread started for incomplete settings.
		assertTrue(seen.toString(), seen.toString().startsWith("設定が不完全なため実行できません。\nnull\n"
				+ "java.io.FileNotFoundException: " + new File(missing, "vmg2eml.log")));
		// Only the input remains, so neither run wrote any eml or log.
		assertEquals("[one.vmg]", java.util.Arrays.toString(dir.list()));
	}

	@Test
	public void stopEndsTheConversionBeforeTheNextMessage() throws Exception {
		// 5000 copies make the run long enough that the stop press lands mid-conversion.
		vmg("big.vmg", String.join("", Collections.nCopies(5000, vmsg("INBOX", "MAIL", "", "From: b@example.com", "本文"))));
		openAnd(() -> {
			window.text_dir.setText(dir.getPath());
			press("実行");
			stopOnceWriting();
		});
		assertEquals("true", seen.toString());
		assertTrue(read("vmg2eml.log", UTF_8).endsWith("中止ボタンにより中断されました。\n"));
		int written = dir.list((folder, name) -> name.endsWith(".eml")).length;
		// These bounds show that some messages, but not all, were written.
		assertTrue(written + " written", written > 0 && written < 5000);
	}

	private void stopOnceWriting() {
		Display.getDefault().timerExec(10, () -> {
			// Polls every 10 ms until the first output exists, so stop is pressed only after
			// writing has begun.
			if (!new File(dir, "big-0001.eml").exists()) {
				stopOnceWriting();
				return;
			}
			press("中止");
			whenDone(() -> {
				// Records whether the run button is present again after the stop.
				seen.append(find(window.mainShell, Button.class, "実行") != null);
				close();
			});
		});
	}
}
