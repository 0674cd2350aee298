/*
 * Parses command-line options with Commons CLI, then opens the ZIP archive and extracts one
 * non-directory entry, chosen by its index, into the destination folder. main collects the input
 * file, the destination (default current directory), the index (default 0) and an optional task,
 * and shows usage and returns if parsing fails. decompressFirst walks the entries in archive order
 * and counts only files. It rejects a target outside the destination, copies the entry, then
 * launches the task on a new thread. An index past the last file writes nothing and runs no task.
 */
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Collections;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * 
 *         ZIPファイル内の指定したファイルを解凍し、指定したコマンドを別スレッドで実行する。
 * 
 *         必要ライブラリ：ant, commons-cli
 * 
 *         コマンドラインオプション
 *         -f inputfile引数を指定すると、対象ZIPファイルを指定する。必須。
 * 
 *         -d destinationを指定すると、解凍先のフォルダを指定できる。未指定時カレントディレクトリ。
 * 
 *         -i 解凍するファイルのインデックス(ディレクトリは数えない)。
 *         0始まりで一個目は0を指定。未指定時0。
 * 
 *         -t endtaskは解凍後に実行するコマンド。空白で区切られる。
 *         "<input>"は入力ファイル、"<output>"は出力ファイルを表す。
 */

public class T13_036 {

	/**
	 * Charset handed to ZipFile for decoding entry names.
	 */
	private final static String ENCODING = "MS932";

	public static void main(String[] args) {

		Options options = new Options();

		@SuppressWarnings("static-access")
		Option input = OptionBuilder.hasArg(true).withArgName("inputfile")
				.isRequired(true).withDescription("input file").create('f');

		@SuppressWarnings("static-access")
		Option outDir = OptionBuilder.hasArg(true).withArgName("destination")
				.isRequired(false).withDescription("output directory")
				.create('d');

		@SuppressWarnings("static-access")
		Option index = OptionBuilder.hasArg(true).withArgName("index")
				.isRequired(false).withDescription("file index").create('i');

		@SuppressWarnings("static-access")
		Option endtask = OptionBuilder
				.hasArg(true)
				.withArgName("task")
				.isRequired(false)
				.withDescription(
						"endtask \nvariable \"<input>\" means "
								+ "input file, and \"<output>\" means output file.")
				.create('t');

		options.addOption(input);
		options.addOption(outDir);
		options.addOption(index);
		options.addOption(endtask);

		int fileIndex = 0;
		String task = null;
		File inputFile = null;
		File outputDir = null;

		CommandLineParser parser = new PosixParser();
		try {
			CommandLine cmdLine = parser.parse(options, args);
			// Never null here, because -f is required and parse throws ParseException when it is
			// absent.
			inputFile = new File(cmdLine.getOptionValue('f'));
			if (cmdLine.hasOption('d')) {
				outputDir = new File(cmdLine.getOptionValue('d'));
			} else {
				outputDir = new File("./");
			}
			if (cmdLine.hasOption('i')) {
				// A non-numeric -i throws NumberFormatException, which is caught below and
				// answered with usage like a parse error.
				fileIndex = Integer.parseInt(cmdLine.getOptionValue('i'));
			}
			if (cmdLine.hasOption('t')) {
				task = cmdLine.getOptionValue('t');
			}
		} catch (ParseException | NumberFormatException e) {
			HelpFormatter help = new HelpFormatter();
			PrintWriter pw = new PrintWriter(System.out);
			help.printHelp("T13_036", options);
			pw.flush();
			return;
		}

		try {
			decompressFirst(inputFile, outputDir, fileIndex, task);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static, so concurrent calls of decompressFirst would share one buffer.
	 */
	private static byte[] buf = new byte[512];

	private static void decompressFirst(File input, File outDir, int index,
			String task) throws IOException {
		ZipFile zip = new ZipFile(input, ENCODING);
		int i = 0;
		// Collections.list copies the enumeration into a list so for-each can walk it.
		for (ZipEntry entry : Collections.list(zip.getEntries())) {
			if (entry.isDirectory())
				continue; // ディレクトリの場合とばす
			// Entries dir/, a.txt, dir/b.txt with index 1: dir/ is skipped uncounted, a.txt takes
			// 0, dir/b.txt matches.
			if (i++ != index)
				continue; // 指定したファイルでなければ飛ばす
			File output = new File(outDir, entry.getName());
			String basePath = outDir.getCanonicalPath();
			String outputPath = output.getCanonicalPath();
			// The trailing separator keeps a sibling from passing. With base /out, the entry
			// ../out2/x resolves to /out2/x, which fails the "/out/" prefix check.
			if (!outputPath.startsWith(basePath.endsWith(File.separator)
					? basePath : basePath + File.separator)) {
				zip.close();
				throw new IOException("entry is outside the destination folder: "
						+ entry.getName());
			}
			File dir = output.getParentFile();
			if (!dir.exists())
				dir.mkdirs();
			// The stream is closed after the task is started, at the end of the matching branch.
			InputStream is = zip.getInputStream(entry);
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(output));
			int s;
			while (true) {
				s = is.read(buf);
				if (s == -1)
					break;
				bos.write(buf, 0, s);
			}
			// Closing before the task starts flushes the buffer, so the command sees the complete
			// file.
			bos.close();
			if (task != null) {
				// The task is split on runs of whitespace, so two adjacent spaces yield no empty
				// argument; quoting is not honoured.
				String cmd[] = task.split("\\s+");
				for (int j = 0; j < cmd.length; j++) {
					// replace takes the path literally, so a backslash or a dollar sign in it
					// stays as it is.
					cmd[j] = cmd[j].replace("<input>", input.getAbsolutePath());
					cmd[j] = cmd[j].replace("<output>", output.getAbsolutePath());
				}
				final ProcessBuilder pb = new ProcessBuilder();
				pb.command(cmd);
				// 別スレッドでプロセスを起動する
				Thread th = new Thread() {
					@Override
					public void run() {
						try {
							pb.start();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				};
				// Not a daemon, the thread keeps the JVM alive until the process is launched; the
				// launched process itself is separate from the JVM.
				th.setDaemon(false);
				th.start();
			}
			is.close();
			// Only the first entry that matches is extracted, and the loop stops there.
			break;
		}
		zip.close();
	}
}
