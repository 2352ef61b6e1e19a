/*
 * Converts every .vmg message export in a chosen folder into .eml files, one per message, from a
 * small SWT window. The window's settings are kept in an XML properties file. The execute button
 * copies them into fields and starts a worker thread running run(). That thread lists the .vmg
 * files, splits each into VmgTuple records with splitVmg, and writes each record through
 * convertToEml. The worker and the UI thread share the interrupted flag, progressPercent and the
 * LogPrinter buffer. Log text and progress reach the widgets only through asyncExec, and a final
 * asyncExec puts the button back to its idle state.
 */
package lanlafen.vmg2eml;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import swing2swt.layout.BorderLayout;

/**
 * The instance is both the window and the worker task, so run() executes on the thread created in
 * startExec.
 */
public class Vmg2eml implements Runnable {
	protected static final String VERSION="2.1";
	protected static final String PROGRAM="vmg2eml ver." + VERSION;
	/**
	 * Each constant pairs the XML property key with the default used when the settings file or
	 * that key is missing.
	 */
	private enum Parameter {
		DIR("dir", ""),
		COMPLEMENT("complement", "true"),
		USERTEL("usertel", "0x0xxxxxxxx"),
		USERADDR("useraddr", "xxx@docomo.ne.jp"),
		SENTBOX("sentbox", "SENTBOX");

		final String propkey;
		final String defvalue;

		Parameter(String propkey, String defvalue) {
			this.propkey = propkey;
			this.defvalue = defvalue;
		}
	}
	/**
	 * Relative path, so it is resolved against the process working directory, not the converted
	 * folder.
	 */
	private static final File SETTING_FILE = new File("./vmg2eml.xml");
	/**
	 * Written into the converted folder itself; its extension keeps it out of the .vmg filter.
	 */
	private static final String LOG_FILENAME = "vmg2eml.log";

	/**
	 * The button label toggles between these two; exec_str is shown whenever th_exec is null.
	 */
	private static final String exec_str = "実行";
	private static final String stop_str = "中止";

	// Subjectから電話番号を取り出す正規表現
	static final Pattern regex_tel_from_subject = Pattern.compile("(0\\d*)\\D*");

	/**
	 * Used for reading .vmg files, writing .eml files and decoding quoted-printable SMS bodies.
	 */
	static final String CHARSET = "MS932";
	private final QuotedPrintableCodec qpCodec = new QuotedPrintableCodec(CHARSET);
	/**
	 * The match ignores case, so "A.VMG" is accepted, and the accepted extension is always four
	 * characters, which run relies on when it chops it off.
	 */
	private final FilenameFilter vmgFileFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			return name.toLowerCase().endsWith(".vmg");
		}
	};
	/**
	 * Posted from the worker's finally block, so it runs on the UI thread; clearing th_exec makes
	 * the next click start a new run instead of requesting a stop.
	 */
	private final Runnable run_button_exec = new Runnable() {
		@Override
		public void run() {
			th_exec = null;
			button_exec.setText(exec_str);
			button_exec.setEnabled(true);
		}
	};

	private Display display;
	protected Shell mainShell;
	Text text_dir;
	Text text_usertel;
	Text text_useraddr;
	Button button_complement;
	private ProgressBar progressBar;
	private Button button_exec;
	private Text text_log;

	/**
	 * These fields are filled from the widgets by startExec on the UI thread before the worker
	 * starts, so run reads them without touching widgets.
	 */
	File targetDir;
	boolean complement_mode;
	String usertel;
	String useraddr;
	/**
	 * No widget edits this; it comes from the settings file or its default.
	 */
	String sentbox;
	/**
	 * Non-null from thread start until run_button_exec runs, and the button handler uses it to
	 * choose between start and stop.
	 */
	Thread th_exec;
	/**
	 * Set by the stop click, cleared at the start of run, and checked before each message is
	 * written.
	 */
	private final AtomicBoolean interrupted = new AtomicBoolean(false);
	private final LogPrinter logPrinter = new LogPrinter();
	/**
	 * Written by the worker and read on the UI thread by LogPrinter.run.
	 */
	private final AtomicInteger progressPercent = new AtomicInteger(0);


	/**
	 * Main
	 *
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			Vmg2eml window = new Vmg2eml();
			window.open();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Open the window.
	 */
	public void open() {
		// The thread that calls this becomes the SWT UI thread for every widget created below.
		display = Display.getDefault();
		createContents();

		// Must follow createContents because it writes into the text fields and checkbox.
		loadSetting();

		mainShell.open();
		mainShell.layout();
		// Standard SWT event loop; open returns only after the window is closed.
		while (!mainShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		mainShell = new Shell();
		mainShell.setSize(450, 450);
		mainShell.setText(PROGRAM);
		mainShell.setLayout(new BorderLayout(0, 0));

		Composite composite_main = new Composite(mainShell, SWT.NONE);
		composite_main.setLayoutData(BorderLayout.NORTH);
		composite_main.setLayout(new BorderLayout(0, 0));

		Composite composite_setting = new Composite(composite_main, SWT.NONE);
		composite_setting.setLayoutData(BorderLayout.CENTER);
		// Three columns: label, folder text, browse button.
		composite_setting.setLayout(new GridLayout(3, false));

		Label lblHennkannSitai = new Label(composite_setting, SWT.NONE);
		lblHennkannSitai.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHennkannSitai.setText("変換元フォルダ");

		text_dir = new Text(composite_setting, SWT.BORDER);
		text_dir.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Button button_input = new Button(composite_setting, SWT.NONE);
		button_input.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(mainShell); // parent
				dialog.setFilterPath(text_dir.getText());
				dialog.setMessage("変換元のフォルダを指定してください。");
				// A null result means the dialog was cancelled, and the folder text keeps its
				// previous value.
				String dir = dialog.open();
				if (dir == null) { // cancelled
					return;
				}
				text_dir.setText(dir);
			}
		});
		button_input.setText("...");

		Group group_complement = new Group(composite_setting, SWT.NONE);
		group_complement.setText("補完設定");
		group_complement.setLayout(new GridLayout(2, false));
		// Spans all three columns of the settings grid.
		group_complement.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));

		button_complement = new Button(group_complement, SWT.CHECK);
		button_complement.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		button_complement.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Re-applies the checkbox state so both user fields are enabled or disabled with
				// it.
				setComplementCheckBox(button_complement.getSelection());
			}
		});
		button_complement.setText("電話番号やアドレスを補完する");

		Label label_usertel = new Label(group_complement, SWT.NONE);
		label_usertel.setSize(84, 15);
		label_usertel.setText("ユーザ電話番号");

		text_usertel = new Text(group_complement, SWT.BORDER);
		text_usertel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		text_usertel.setSize(234, 21);

		Label label_useraddr = new Label(group_complement, SWT.NONE);
		label_useraddr.setSize(84, 15);
		label_useraddr.setText("ユーザアドレス");

		text_useraddr = new Text(group_complement, SWT.BORDER);
		text_useraddr.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		text_useraddr.setSize(246, 21);

		Composite composite_exec = new Composite(composite_main, SWT.NONE);
		composite_exec.setLayoutData(BorderLayout.SOUTH);
		composite_exec.setLayout(new GridLayout(3, false));

		Label label_exec = new Label(composite_exec, SWT.NONE);
		label_exec.setText("進捗");

		progressBar = new ProgressBar(composite_exec, SWT.NONE);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		progressBar.setMaximum(100);

		button_exec = new Button(composite_exec, SWT.NONE);
		button_exec.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// One button serves both actions; a stop only disables the button and raises the
				// flag, and the worker honours it before its next message.
				if (th_exec == null) {
					// 起動処理
					startExec();
				} else {
					// 中断処理
					button_exec.setEnabled(false);
					interrupted.set(true);
				}
			}
		});
		GridData gd_button_exec = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		// Fixed width so swapping the label between the two strings does not resize the row.
		gd_button_exec.widthHint = 70;
		button_exec.setLayoutData(gd_button_exec);
		button_exec.setText(exec_str);

		text_log = new Text(mainShell, SWT.BORDER | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		text_log.setLayoutData(BorderLayout.CENTER);
	}

	/**
	 * Runs on the UI thread: snapshots the settings, saves them, and starts the worker only if the
	 * required fields are filled.
	 */
	private void startExec() {
		String dir = text_dir.getText();
		targetDir = new File(dir);
		complement_mode = button_complement.getSelection();
		usertel = text_usertel.getText();
		useraddr = text_useraddr.getText();

		// 電話番号に"-"がついていたら削除
		if (usertel.contains("-")) {
			// Hyphens are removed and the cleaned value shown back, e.g. "012-345" becomes
			// "012345", so SMS addresses carry digits only.
			usertel = usertel.replaceAll("-", "");
			text_usertel.setText(usertel);
		}

		// Disabled during setup and re-enabled at the end of both branches.
		button_exec.setEnabled(false);
		progressPercent.set(0);
		progressBar.setState(SWT.NORMAL); // turn off ERROR/PAUSE state
		// Saves the values just read, including the hyphen-free phone number, even when the
		// precondition check below fails.
		saveSetting(); // save current setting

		// clear log
		text_log.setText("");

		// check preconditions
		if (dir.isEmpty() ||
				(complement_mode && (usertel.isEmpty() || useraddr.isEmpty()))) {
			// No thread is started, so th_exec stays null and the button keeps its execute label.
			println("設定が不完全なため実行できません。", null);
		} else {
			// 起動
			th_exec = new Thread(this);
			button_exec.setText(stop_str);
			th_exec.start();
		}

		button_exec.setEnabled(true);
	}

	/**
	 * Keeps the checkbox and both user fields in step; the listener passes the state it already
	 * has.
	 */
	private void setComplementCheckBox(boolean b) {
		button_complement.setSelection(b);
		text_usertel.setEnabled(b);
		text_useraddr.setEnabled(b);
	}

	private void loadSetting() {
		// On first launch the defaults fill the widgets and are written out at once, creating the
		// file.
		if (!SETTING_FILE.exists()) {
			// save default values
			text_dir.setText(Parameter.DIR.defvalue);
			setComplementCheckBox(Boolean.parseBoolean(Parameter.COMPLEMENT.defvalue));
			text_usertel.setText(Parameter.USERTEL.defvalue);
			text_useraddr.setText(Parameter.USERADDR.defvalue);
			sentbox = Parameter.SENTBOX.defvalue;

			saveSetting();
			text_log.append("設定ファイルが存在しないため作成しました。\n");
			return;
		}
		InputStream is = null;
		try {
			is = new FileInputStream(SETTING_FILE);
			Properties prop = new Properties();
			prop.loadFromXML(is);
			// Closed and nulled here so the catch block only closes a stream left open by a failed
			// read.
			is.close();
			is = null;
			text_dir.setText(prop.getProperty(Parameter.DIR.propkey, Parameter.DIR.defvalue));
			// Each key falls back to its default when absent; a malformed file raises an
			// IOException that is shown in the log pane.
			setComplementCheckBox(Boolean.parseBoolean(prop.getProperty(Parameter.COMPLEMENT.propkey, Parameter.COMPLEMENT.defvalue)));
			text_usertel.setText(prop.getProperty(Parameter.USERTEL.propkey, Parameter.USERTEL.defvalue));
			text_useraddr.setText(prop.getProperty(Parameter.USERADDR.propkey, Parameter.USERADDR.defvalue));
			sentbox = prop.getProperty(Parameter.SENTBOX.propkey, Parameter.SENTBOX.defvalue);
		} catch (IOException e) {
			this.println(e, null);
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					this.println(ex, null);
				}
			}
		}
	}

	/**
	 * Overwrites the whole file from the current widget values plus sentbox.
	 */
	private void saveSetting() {
		OutputStream os = null;
		try {
			Properties prop = new Properties();
			prop.setProperty(Parameter.DIR.propkey, text_dir.getText());
			prop.setProperty(Parameter.COMPLEMENT.propkey, String.valueOf(button_complement.getSelection()));
			prop.setProperty(Parameter.USERTEL.propkey, text_usertel.getText());
			prop.setProperty(Parameter.USERADDR.propkey, text_useraddr.getText());
			prop.setProperty(Parameter.SENTBOX.propkey, sentbox);
			os = new FileOutputStream(SETTING_FILE);
			// Stored as UTF-8 with the program name as the file's comment.
			prop.storeToXML(os, PROGRAM, "UTF-8");
			os.close();
			os = null;
		} catch (IOException e) {
			this.println(e, null);
			if (os != null) {
				try {
					os.close();
				} catch (IOException ex) {
					this.println(ex, null);
				}
			}
		}
	}


	@Override
	public void run() {
		// Cleared here so a stop request from the previous run does not end this one.
		interrupted.set(false);
		PrintWriter log = null;

		try {
			// The log file is created first; if that fails, the exception skips the whole
			// conversion and is only shown in the pane.
			log = new PrintWriter(new File(targetDir, LOG_FILENAME));
			this.println(PROGRAM + " log file", log);
			this.println("実行日時: " + new Date(), log);
			this.println("変換元フォルダ: " + targetDir, log);
			this.println("補完モード: " + complement_mode, log);
			if (complement_mode) {
				this.println("補完ユーザ電話番号: " + usertel, log);
				this.println("補完ユーザアドレス: " + useraddr, log);
			}

			// .vmgファイルの一覧を取得
			final File[] files = targetDir.listFiles(vmgFileFilter);
			this.println(files.length + " 個のファイルを変換します。", log);

			// foreach vmg file
			for (int idx_file = 0; idx_file < files.length; ++idx_file) {
				final File file = files[idx_file];

				this.println("変換中: " + file, log);
				String filename = file.getName();
				// Drops ".vmg", e.g. "box.vmg" gives prefix "box".
				String outfile_prefix = filename.substring(0, filename.length() - 4); // chop .vmg

				// split .vmg file
				List<VmgTuple> tuples = this.splitVmg(file);
				this.println(file.getName() + " に " + tuples.size() + " 通のメールを発見しました。", log);

				// convert each vmg tuple to .eml file
				int tuplesSize = tuples.size();
				for (int idx_tuple = 0; idx_tuple < tuplesSize; ++idx_tuple) {
					VmgTuple tuple = tuples.get(idx_tuple);

					// Returning still runs the finally block, which closes the log and restores
					// the button, but progress stays where it was.
					if (interrupted.get()) { // need to stop
						this.println("中止ボタンにより中断されました。", log);
						return;
					}

					final File outfile = new File(targetDir,
							outfile_prefix + (tuplesSize == 1 ? ".eml" : "-" + String.format("%04d", idx_tuple + 1) + ".eml"));
					PrintWriter out = new PrintWriter(outfile, CHARSET);
					String logline = convertToEml(tuple, out);
					out.close();

					if (logline != null) {
						this.println(outfile.getName() + ": " + logline, log);
					}

					// update progress
					final double div_file = (100.0 / files.length);
					final double div_tuple = (div_file / tuplesSize);
					progressPercent.set((int) (div_file * idx_file + div_tuple * (idx_tuple + 1)));
				}
			}

			// The int cast truncates, so the last step can end below 100; a run with no messages
			// also reaches this line.
			progressPercent.set(100); // 最後は必ず100%

			this.println("変換完了", log);
		} catch (Exception e) {
			this.println(e, log);
		} finally {
			if (log != null) {
				log.close();
			}
			if (display != null) {
				// Runs on the UI thread after every ending, whether normal, stopped or failed.
				display.asyncExec(run_button_exec);
			}
		}
	}

	/**
	 * One message from a .vmg file, split into the outer metadata lines, the body's header lines
	 * and its body lines; each list stays null until its section opens.
	 */
	class VmgTuple {
		List<String> meta;
		List<String> mailheader;
		List<String> mailbody;
		boolean finish_meta;
		boolean finish_mailheader;
		boolean finish_mailbody;
	}

	/**
	 * 1つの.vmgファイルを各メールごとにVmgTupleに変換する。
	 *
	 * @param file
	 * @return
	 * @throws IOException
	 */
	private List<VmgTuple> splitVmg(File file) throws IOException {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file), CHARSET));
			String line = null;
			List<VmgTuple> tuples = new ArrayList<VmgTuple>();
			VmgTuple tuple = null; // current under processing VmgTuple

			while ((line = br.readLine()) != null) {
				if (tuple == null && line.equals("BEGIN:VMSG")) {
					tuple = new VmgTuple();
					tuple.meta = new ArrayList<String>();
				} else if (tuple == null) {
					// skip
				} else if (tuple.meta != null && line.equals("BEGIN:VBODY")) {
					tuple.mailheader = new ArrayList<String>();
				} else if (tuple.mailheader != null && tuple.mailbody == null && line.equals("")) {
					// end mailheader
					tuple.finish_mailheader = true;
					tuple.mailbody = new ArrayList<String>();
				} else if (tuple.mailbody != null && line.equals("END:VBODY")) {
					// end mailbody
					tuple.finish_mailbody = true;
				} else if (tuple.meta != null && line.equals("END:VMSG")) {
					// end one tuple
					tuple.finish_meta = true;
					tuples.add(tuple);
					tuple = null;
				} else if (tuple.mailbody != null && tuple.finish_mailbody == false) {
					tuple.mailbody.add(line);
				} else if (tuple.mailheader != null && tuple.finish_mailheader == false) {
					tuple.mailheader.add(line);
				} else if (tuple.meta != null && tuple.finish_meta == false) {
					tuple.meta.add(line);
				} else {
					System.err.println("drop line: " + line);
				}
			}
			// end of file
			br.close();
			// Nulled after closing so finally only closes the reader when an exception escaped.
			br = null;
			return tuples;
		} finally {
			if (br != null) {
				br.close();
			}
		}
	}

	/**
	 * VmgTupleを1通の.emlとして出力する。
	 *
	 * @param tuple
	 * @param out
	 * @return 補完モード時のログ行、それ以外はnull
	 */
	private String convertToEml(VmgTuple tuple, PrintWriter out) {
		final List<String> newMeta = new LinkedList<String>();
		final List<String> newHeader = new LinkedList<String>();
		List<String> newFrom = new ArrayList<String>();
		List<String> newTo = new ArrayList<String>();
		final List<String> newCc = new ArrayList<String>();
		final List<String> newBcc = new ArrayList<String>();
		boolean isSMS = false;
		String meta_type = null;
		String meta_box = null;
		String meta_tel = null;
		String header_subject = null;
		String logline = null;

		// split to elements
		for (String metaline : tuple.meta) {
			// Splits on the first colon, so "X-IRMC-BOX: INBOX" gives key "X-IRMC-BOX", value
			// "INBOX"; an empty TEL value is ignored.
			final String[] kv = splitKV(metaline);
			if (kv[0].equals("X-IRMC-TYPE")) {
				meta_type = kv[1];
			} else if (kv[0].equals("X-IRMC-BOX")) {
				meta_box = kv[1];
			} else if (kv[0].equals("TEL") && !kv[1].equals("")) {
				meta_tel = kv[1];
			}
			// Every meta line is kept as a header, e.g. "TEL:012" becomes "VMG-TEL:012".
			newMeta.add("VMG-" + metaline);
		}
		for (String headerline : tuple.mailheader) {
			final String[] kv = splitKV(headerline);
			// The subject is only remembered here; its line still reaches newHeader through the
			// final else below.
			if (kv[0].equals("Subject")) {
				header_subject = kv[1];
			}
			if (kv[0].equals("From")) {
				newFrom.add(kv[1]);
			}
			else if (kv[0].equals("To")) {
				newTo.add(kv[1]);
			}
			else if (kv[0].equals("Cc")) {
				newCc.add(kv[1]);
			}
			else if (kv[0].equals("Bcc")) {
				newBcc.add(kv[1]);
			}
			else {
				newHeader.add(headerline);
			}
		}

		if (complement_mode) {
			String complement_from = null;
			String complement_to = null;
			String complement_etc = null;

			// Treated as mail when the type is not SMS, it has From lines or no TEL value, and no
			// From value is exactly "iMS"; anything else takes the SMS branch. isSMS is still
			// false at this point.
			if (!meta_type.equals("SMS") && (newFrom.size() != 0 || meta_tel == null) && !newFrom.contains("iMS")) {
				// Only sent-box messages missing the user address get it as From; an empty From
				// entry is replaced, otherwise the address is appended.
				if (!isSMS && meta_box.equals(sentbox) && !newFrom.contains(useraddr)) {
					// From補完
					if (newFrom.contains("")) {
						newFrom.remove("");
						complement_from = "空のFromを補完";
					}
					else {
						complement_from = "Fromに追加補完";
					}
					newFrom.add(useraddr);
				} else {
					complement_from = "補完せず"; // do nothing
				}

				// Received messages get the user address in To unless it already appears in To or
				// Cc.
				if (!isSMS && !meta_box.equals(sentbox) && !newTo.contains(useraddr) && !newCc.contains(useraddr)) {
					// To補完
					if (newTo.contains("")) {
						newTo.remove("");
						complement_to = "空のToを補完";
					}
					else {
						complement_to = "Toに追加補完";
					}
					newTo.add(useraddr);
				} else {
					complement_to = "補完せず"; // do nothing
				}
			} else {
				// SMS
				isSMS = true;
				String desttel = null;
				if (meta_tel != null) {
					desttel = meta_tel;
					complement_from = "TELフィールドより補完";
				}

				// The subject is used only when it matches as a whole: a leading 0, digits, then
				// non-digits, e.g. "0123 abc" gives "0123", while "012-345" does not match.
				if (desttel == null && header_subject != null) {
					Matcher matcher = regex_tel_from_subject.matcher(header_subject);
					if (matcher.matches() && matcher.groupCount() > 0) {
						desttel = matcher.group(1);
						complement_from = "Subjectフィールドより補完";
					}
				}

				if (desttel == null) {
					desttel = "";
				}

				// From and To are rebuilt outright: sent-box messages go from the user number to
				// the other number, all others the reverse.
				newFrom.clear();
				newTo.clear();
				if (meta_box != null && meta_box.equals(sentbox)) {
					newFrom.add(usertel);
					newTo.add(desttel);
				} else {
					newFrom.add(desttel);
					newTo.add(usertel);
				}

				// Both directions come from the same number source, so one reason is logged for
				// both.
				complement_to = complement_from;

				// Every Subject line is replaced by the box name, dropping its text, and one is
				// added if there was none; the number was already taken from the subject above.
				replaceField(newHeader, "Subject:", "Subject: (SMS:" + meta_box + ")", true);
				// Not added when absent, so only records that declared this charset line get a
				// Content-Type line.
				replaceField(newHeader, "CHARSET=SHIFT_JIS", "Content-Type: text/plain; charset=Shift_JIS", false);

				// quoted-printableの本文をデコードして8bitにする
				if (newHeader.contains("ENCODING=QUOTED-PRINTABLE")) {
					String oldBody = join(tuple.mailbody, "\n");
					// Removes soft line breaks after joining, e.g. "abc=\ndef" becomes "abcdef".
					oldBody = oldBody.replaceAll("=\n", "");
					try {
						tuple.mailbody.clear();
						// The whole decoded body becomes one list element that may hold newlines.
						tuple.mailbody.add(qpCodec.decode(oldBody));
						replaceField(newHeader, "ENCODING=QUOTED-PRINTABLE", "Content-Transfer-Encoding: 8bit", false);
						complement_etc = "本文の文字コード変更";
					} catch (DecoderException e) {
						e.printStackTrace();
						complement_etc = "本文の文字コード変更に失敗";
					}
				}
			}

			// One summary per message, e.g. "[Box] INBOX, [isSMS] false, [From] ..., [To] ...".
			logline = "[Box] " + meta_box + ", [isSMS] " + isSMS + ", [From] " + complement_from + ","
					+ "[To] " + complement_to;
			if (complement_etc != null) {
				logline = logline + ", [etc] " + complement_etc;
			}

			// Output order: prefixed meta, rebuilt address lines, remaining headers, blank line,
			// body.
			for (String line : newMeta) {
				out.println(line);
			}

			// Empty lists write no line, and several values share one line: ["a","b"] gives "From:
			// a, b".
			if (!newFrom.isEmpty())
				out.println("From: " + join(newFrom, ", "));
			if (!newTo.isEmpty())
				out.println("To: " + join(newTo, ", "));
			if (!newCc.isEmpty())
				out.println("Cc: " + join(newCc, ", "));
			if (!newBcc.isEmpty())
				out.println("Bcc: " + join(newBcc, ", "));

			for (String line : newHeader) {
				out.println(line);
			}
		} else {
			// 補完無効時
			for (String line : tuple.meta) {
				out.println(line);
			}

			for (String line : tuple.mailheader) {
				out.println(line);
			}
		}

		// This blank line separates the header block from the body in both modes.
		out.println();

		for (String line : tuple.mailbody) {
			out.println(line);
		}

		return logline;
	}

	/**
	 * Splits only at the first colon, so "Subject: a:b" gives "Subject" and "a:b"; a line without
	 * a colon gives a one-element array.
	 */
	private String[] splitKV(String line) {
		String[] ret = line.split(":", 2);
		ret[0] = ret[0].trim();
		if (ret.length == 2) {
			ret[1] = ret[1].trim();
		}
		return ret;
	}

	/**
	 * Lines starting with oldprefix are replaced in place, keeping their position; with no match
	 * and addIfNew set, newline is appended at the end. Returns how many lines were replaced or
	 * added.
	 */
	int replaceField(List<String> list, String oldprefix, String newline, boolean addIfNew) {
		int replacedNum = 0;
		for (int i = 0; i < list.size(); ++i) {
			if (list.get(i).startsWith(oldprefix)) {
				list.remove(i);
				if (newline != null)
					list.add(i, newline);
				++replacedNum;
			}
		}
		if (replacedNum == 0 && newline != null && addIfNew) {
			list.add(newline);
			++replacedNum;
		}
		return replacedNum;
	}

	/**
	 * The delimiter goes only between elements, so an empty collection gives "" and one element
	 * gives itself.
	 */
	private String join(Collection<String> s, String delimiter) {
		StringBuffer buffer = new StringBuffer();

		Iterator<String> iter = s.iterator();
		while (iter.hasNext()) {
			buffer.append(iter.next());
			if (iter.hasNext()) {
				buffer.append(delimiter);
			}
		}

		return buffer.toString();
	}

	/**
	 * Renders the stack trace into a string so it can go through the same pane and log-file path
	 * as a message.
	 */
	private void println(Exception e, PrintWriter pw) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintWriter err_pw = new PrintWriter(new OutputStreamWriter(bos));
		e.printStackTrace(err_pw);
		err_pw.flush();
		String err = bos.toString();
		this.println(err, pw);
	}

	/**
	 * 引数のメッセージをGUIスレッド内でログ欄に出力します(それと、ログファイルにも)。
	 *
	 * @param s
	 * @param pw
	 */
	private void println(String s, PrintWriter pw) {
		logPrinter.print(s + "\n");
		if (pw != null) {
			pw.println(s);
		}
	}

	/**
	 * Lets any thread write to the log pane: print collects text under a lock and schedules this
	 * object on the UI thread only when the buffer goes from empty to non-empty, so many lines
	 * share one asyncExec. run drains the buffer under the same lock, updates the progress bar,
	 * and appends the text outside the lock. The progress bar therefore changes only when some
	 * message is printed.
	 */
	class LogPrinter implements Runnable {
		private StringBuilder sb;
		private int previousProgress = 0;

		LogPrinter() {
			sb = new StringBuilder();
		}

		public synchronized void print(String s) {
			// With no Display the text goes to standard output instead.
			if (display == null) { // GUIなし
				System.out.print(s);
				return;
			}

			// A non-empty buffer means a drain is already scheduled, so the text is only appended.
			if (sb.length() == 0 && s != null && s.length() > 0) {
				sb.append(s);
				display.asyncExec(this); // signal to gui thread
			} else {
				sb.append(s);
			}
		}

		/** 溜まったメッセージをログ欄に追記し、進捗を更新する。 */
		@Override
		public void run() {
			String drain = null;
			synchronized(this) {
				drain = sb.toString();
				sb.setLength(0);
			}

			// previousProgress is used only on the UI thread, so it needs no lock; the bar is set
			// only when the value changed.
			final int progress = progressPercent.get();
			if (progress != previousProgress) {
				progressBar.setSelection(progress);
				previousProgress = progress;
			}

			text_log.append(drain);
		}
	}
}
