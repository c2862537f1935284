/*
 * Drives the immerge program end to end: each test writes a log tree into a fresh temporary
 * folder, feeds the program's prompts through standard input and compares the files it writes
 * under output. One test checks the log reader directly instead. The write and read helpers move
 * text as ISO-8859-1, so each char is exactly one byte, letting tests fix exact bytes such as the
 * BOM and UTF-8 names.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import static org.junit.Assert.*;

// Runs immerge as its users do, in a folder of logs, then the rules its jobs rest on

public class immergeTest {
	/**
	 * Three Latin-1 chars whose bytes are the UTF-8 byte-order mark; merged output is expected to
	 * start with it even when no input file had one.
	 */
	static final String BOM = "\u00EF\u00BB\u00BF";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static void write( File dir, String path, String text ) throws Exception
	{
		File file = new File( dir, path );
		// Nested paths such as logs1/AIM/bob.log need their folders made first, since Files.write
		// does not create them.
		file.getParentFile().mkdirs();
		Files.write( file.toPath(), text.getBytes( "ISO-8859-1" ) );
	}
	static String read( File dir, String path ) throws Exception
	{
		return new String( Files.readAllBytes( new File( dir, path ).toPath() ), "ISO-8859-1" );
	}
	// the program's standard output, its answers given on standard input, on a Thai machine whose charset is UTF-8:
	// the logs' English dates and their bytes must not depend on either
	static String run( File dir, String answers ) throws Exception
	{
		// The child JVM gets the same class folder or jar that loaded immerge, so it runs the code
		// under test.
		String classes = new File( immerge.class.getProtectionDomain().getCodeSource().getLocation().toURI() ).getPath();
		// Error output is merged into standard output, so the Error: and Info: lines show up in
		// the same returned text.
		Process p = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-Dfile.encoding=UTF-8", "-Duser.language=th", "-Duser.country=TH", "-cp", classes, "immerge" )
			.directory( dir ).redirectErrorStream( true ).start();
		OutputStream in = p.getOutputStream();
		in.write( answers.getBytes( "ISO-8859-1" ) );
		// Closing stdin lets the program see end of input after the last answer instead of waiting
		// for more.
		in.close();
		// All output is read before waitFor, so a full pipe cannot stall the child.
		String out = new String( p.getInputStream().readAllBytes(), "ISO-8859-1" );
		p.waitFor();
		return out;
	}
	/**
	 * Builds one closed session for bob with a single line; for example, day "Mon Jan 04" gives a
	 * start at 10:00:00 and a close at 10:05:00 in 2010.
	 */
	static String sess( String day, String text )
	{
		return "Session Start (me:bob): " + day + " 10:00:00 2010\n[10:00] bob: " + text
			+ "\nSession Close (bob): " + day + " 10:05:00 2010\n";
	}

	@Test
	public void mergesTrillianLogs() throws Exception
	{
		File dir = tmp.newFolder();
		write( dir, "logs1/AIM/bob.log", BOM + sess( "Mon Jan 04", "caf\u00E9" ) + "\n" + sess( "Wed Jan 06", "c" ) );
		write( dir, "logs2/AIM/Query/bob.log", sess( "Tue Jan 05", "b" ) + "\n" + sess( "Wed Jan 06", "c" ) );
		// The answers are two log folders, no ICQ history folders and no Query subfolder. The Wed
		// Jan 06 session is in both files, so 4 sessions read become 3 written and 1 duplicate.
		assertTrue( run( dir, "2\n0\nno\n" ).contains( "bob: merged 2 files, 3 sessions, 1 duplicates\n" ) );
		// Sessions come out in date order, each followed by a blank line, with the BOM once at the
		// top and é kept as its single byte.
		assertEquals( BOM + sess( "Mon Jan 04", "caf\u00E9" ) + "\n\n" + sess( "Tue Jan 05", "b" ) + "\n\n"
			+ sess( "Wed Jan 06", "c" ) + "\n\n", read( dir, "output/AIM/bob.log" ) );
	}

	@Test
	public void convertsIcqHRLogsAndMergesThemWithTrillians() throws Exception
	{
		File dir = tmp.newFolder();
		write( dir, "icqh1/123.html", "<html><table>\n<td class=a>Nickname:</td>\n<td class=b>Bob</td>\n"
			+ "<tr><td class=a>Sent</td><td bgcolor=#0000ff>&nbsp;</td></tr>\n"
			+ "<tr><td class=a>Recieved</td><td bgcolor=#ff0000>&nbsp;</td></tr>\n</table>\n"
			+ "<font size=3 color=#0000ff><b>Me (02.01.2010 20:00:00)</b></font>\n"
			+ "<font size=3 color=#0000ff>fish &amp; chips &lt;3&gt;</font>\n"
			+ "<font size=3 color=#ff0000><b>Bob (03.01.2010 19:59:59)</b></font>\n"
			+ "<font size=3 color=#ff0000>one<BR>\ntwo&nbsp;three\nfour</font>\n"
			+ "<font size=3 color=#0000ff><b>Me (03.01.2010 20:00:00)</b></font>\n"
			+ "<font size=3 color=#0000ff>n\u00E9xt day</font>\n" );
		write( dir, "logs1/ICQ/123.log", "Session Start (me:Bob): Sat Jan 02 12:00:00 2010\n[12:00] Bob: trillian\n"
			+ "Session Close (Bob): Sat Jan 02 12:05:00 2010\n" );
		// The 999 and Mé answers appear as the converted sessions' own id and sender name; Mé is
		// sent as UTF-8 bytes and must be written back byte for byte.
		assertTrue( run( dir, "1\n1\n999\nM\u00C3\u00A9\nno\n" ).contains( "123: merged 2 files, 3 sessions, 0 duplicates\n" ) );
		// The converted messages form two sessions, sorted with the Trillian one by start time;
		// entities, &nbsp; and <BR> become plain text.
		assertEquals( BOM + "Session Start (999:Bob): Sat Jan 02 04:00:00 2010\n[04:00 AM] M\u00C3\u00A9: fish & chips <3>\n"
			+ "[03:59 AM] Bob: one\ntwo three\nfour\nSession Close (Bob): Sun Jan 03 03:59:59 2010\n\n\n"
			+ "Session Start (me:Bob): Sat Jan 02 12:00:00 2010\n[12:00] Bob: trillian\n"
			+ "Session Close (Bob): Sat Jan 02 12:05:00 2010\n\n\n"
			+ "Session Start (999:Bob): Sun Jan 03 04:00:00 2010\n[04:00 AM] M\u00C3\u00A9: n\u00E9xt day\n"
			+ "Session Close (Bob): Sun Jan 03 04:00:00 2010\n\n\n", read( dir, "output/ICQ/123.log" ) );
	}

	@Test
	public void writesIntoQueryFolder() throws Exception
	{
		File dir = tmp.newFolder();
		write( dir, "logs1/MSN/bob.log", sess( "Mon Jan 04", "a" ) );
		run( dir, "1\n0\nyes\n" );
		// Answering yes puts each log under a Query subfolder, and nothing else is left in
		// output/MSN.
		assertEquals( BOM + sess( "Mon Jan 04", "a" ) + "\n\n", read( dir, "output/MSN/Query/bob.log" ) );
		assertArrayEquals( new String[] { "Query" }, new File( dir, "output/MSN" ).list() );
	}

	@Test
	public void asksAgainOnWrongAnswer() throws Exception
	{
		File dir = tmp.newFolder();
		write( dir, "logs1/AIM/bob.log", sess( "Mon Jan 04", "a" ) );
		// The answers "two" and "perhaps" are rejected and asked again, and "n" is taken as no.
		String out = run( dir, "two\n1\n0\nperhaps\nn\n" );
		assertTrue( out.contains( "<username>.log: You must enter a number: How many folders (icqh1" ) );
		assertTrue( out.contains( "(Yes/No): Yes or No? \n== AIM ==\nbob: merged 1 files" ) );
		assertTrue( new File( dir, "output/AIM/bob.log" ).isFile() );
	}

	@Test
	public void trLogKeepsTextBeforeSessionsAndAnUnclosedSession() throws Exception
	{
		immerge.TrLog log = new immerge.TrLog( "bob.log", "bob.log",
			new BufferedReader( new StringReader( "notes\n\nSession Start (me:bob): Mon Jan 04 10:00:00 2010\nhi\n" ) ) );
		// Text ahead of the first Session Start comes back as its own piece, blank line included.
		assertTrue( log.readSess() );
		assertEquals( "notes\n\n", log.getBuffer() );
		// A session with no Session Close still comes back, ending at end of input.
		assertTrue( log.readSess() );
		assertEquals( "Session Start (me:bob): Mon Jan 04 10:00:00 2010\nhi\n", log.getBuffer() );
		assertFalse( log.readSess() );
		assertTrue( log.empty );
	}

	@Test
	public void icqHRFilesWithoutInfo() throws Exception
	{
		File dir = tmp.newFolder();
		String colours = "<tr><td a>Sent</td><td bgcolor=#0000ff></td></tr>\n<tr><td a>Recieved</td><td bgcolor=#ff0000></td></tr>\n"
			+ "<font size=3 color=#ff0000><b>(02.01.2010 20:00:00)</b></font>\n<font size=3 color=#ff0000>hi</font>\n";
		// 777 says it has no info, so its number stands in for the nickname.
		write( dir, "icqh1/777.html", "No info for this user\n" + colours );
		// 888 has no Nickname block, so looking for info runs into end of file.
		write( dir, "icqh1/888.html", colours );
		// 999 has a nickname but drops the Sent line, so its sent colour can't be read.
		write( dir, "icqh1/999.html", "<td a>Nickname:</td>\n<td b>Bob</td>\n" + colours.substring( colours.indexOf( '\n' ) + 1 ) );
		String out = run( dir, "0\n1\n0\nMe\nno\n" );
		assertTrue( out.contains( "Info: No nickname in 777.html\n" ) );
		assertTrue( read( dir, "output/ICQ/777.log" ).startsWith( BOM + "Session Start (ICQ:777): Sat Jan 02 04:00:00 2010\n[04:00 AM] 777: hi\n" ) );
		assertTrue( out.contains( "Error: Reached end-of-file while looking for info in 888.html\n" ) );
		// Files that fail still appear in the summary, with zero files and zero sessions.
		assertTrue( out.contains( "888: merged 0 files, 0 sessions" ) );
		assertTrue( out.contains( "Error: Could not read sent colour from 999.html\n" ) );
		assertTrue( out.contains( "999: merged 0 files, 0 sessions" ) );
	}

	@Test
	public void failsWhenOutputIsNoFolder() throws Exception
	{
		File dir = tmp.newFolder();
		// A plain file named output blocks the directory, and no answers are needed because the
		// program stops before asking anything.
		write( dir, "output", "" );
		assertEquals( "Couldn't create 'output' directory\nFailed.\n", run( dir, "" ) );
	}
}
