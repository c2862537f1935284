/*
 * Merges per-contact chat logs from several numbered input folders into one text log per contact,
 * ordered by session start time. main reads folder counts and options from standard input. For
 * each network directory it groups Log readers by contact name: TrLog for .log files under logsN
 * and their Query subfolders, and HtmlLog for .html files under icqhN, but only for dirs[1]. Each
 * reader yields one session per readSess call, filling buffer and sessDate. main sorts the readers
 * by sessDate, writes the earliest buffer, advances that reader and sorts again, so the output is
 * a k-way merge in which equal-dated sessions are written once.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

// Merges multiple Trillian logs

public class immerge {
	static final String NL = System.getProperty( "line.separator" );
    /**
     * Written at the start of every output file, and skipped on input by the Log constructor.
     */
    static final char UTF8BOM[] = {0xEF,0xBB,0xBF}; //UTF-BOM

	/**
	 * Subclasses must make readSess either fill buffer and sessDate and return true, or return
	 * false at end of input. compareTo reads sessDate, so sessDate must be non-null before a list
	 * of logs is sorted.
	 */
	abstract static class Log implements Comparable {
		static final String sessStart = "Session Start (";
		static final String sessStart2 = "sion Start (";
		static final String sessClose = "Session Close (";
		static SimpleDateFormat sdfTrillian = new SimpleDateFormat( "EEE MMM dd HH:mm:ss yyyy", Locale.US );
		static SimpleDateFormat sdfICQ = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss", Locale.US );
		static final SimpleDateFormat sdfTTime = new SimpleDateFormat( "[hh:mm a]", Locale.US );

		String filename;
		String pathname;
		BufferedReader reader;
		Date sessDate;
		boolean empty = false;
		String buffer;
		abstract boolean readSess() throws Exception;
		abstract String getBuffer();
		Log( String fname, String path, BufferedReader reader ) throws IOException
		{
			filename = fname;
			pathname = path;
			this.reader = reader;
                        // might have UTF8BOM...
                        this.reader.mark(16);
                        if( this.reader.read() != UTF8BOM[0] ||
                            this.reader.read() != UTF8BOM[1] ||
                            this.reader.read() != UTF8BOM[2] )
                            this.reader.reset();
		}
		public int compareTo(Object other_o) {
			Log other = (Log) other_o;
			return sessDate.compareTo( other.sessDate );
		}

	}
	static class TrLog extends Log {
		boolean sessOpen = false;
		boolean startOfFile = true;

		TrLog( String fname, String path, BufferedReader reader ) throws IOException
		{
			super( fname, path, reader );
		}

		/**
		 * Returns one chunk per call. The chunk is either a full header-to-close session or, when
		 * a non-blank line precedes a header, the text up to the next header. Such a leading chunk
		 * keeps the previous sessDate.
		 */
		boolean readSess() throws Exception
		{
			sessOpen = false;
			String line = reader.readLine();
			while (line != null && !sessOpen)
			{
				int endColon;
				// On the file's first line only, a header missing its first three characters is
				// also accepted.
				if (  !line.startsWith( sessStart )
				   && !(startOfFile && line.startsWith( sessStart2 ))
				   || (endColon = line.indexOf( "):", line.length()-28 )) <= -1)
				{
					if (line.trim().length() > 0)
					{
                                                buffer = line + NL;
						// The mark is set before each read so that reset can push back a header
						// line for the next call. This requires the header to be shorter than 512
						// characters.
						reader.mark( 512 );
						line = reader.readLine();
						while (line != null)
						{
							if (line.startsWith( sessStart )
							  && line.indexOf( "):", line.length()-28 ) > -1)
							{
								reader.reset();
								return true;
							}
							else
							{
								buffer += line + NL;
							}
							reader.mark( 512 );
							line = reader.readLine();
						}
						// EOF
						startOfFile = false;
						return true;
					}
				}
				else
				{
					// endColon points at "):", so adding 3 skips the bracket, the colon and the
					// space, leaving only the date text to parse.
					sessDate = sdfTrillian.parse( line.substring( endColon + 3 ) );
					sessOpen = true;
					buffer = line + NL;
				}
				startOfFile = false;
				line = reader.readLine();
			}
			// If the file ends before a close line, the partial session is still returned with
			// true. On the next call readLine gives null and the method returns false.
			while (line != null && sessOpen)
			{
				buffer += line + NL;
				if ( line.startsWith( sessClose )
				  && line.indexOf( "):", line.length()-28 ) > -1 )
				{
					sessOpen = false;
					// Adds the blank lines that separate sessions in the merged file.
					buffer += NL + NL;
					break;
				}
				line = reader.readLine();
			}

			if (line == null && !sessOpen)
			{
				// EOF
				empty = true;
                                reader.close();
				return false;
			}
			return true;
		}
		String getBuffer()
		{
			return buffer;
		}
	}
	/**
	 * "&amp;" is replaced first, so double-encoded text decodes twice. For example "&amp;lt;"
	 * becomes "&lt;" and then "<".
	 */
	static String unHTMLEntity( String s )
	{
		return s.replaceAll( "&amp;", "&" )
			.replaceAll( "&nbsp;", " " )
			.replaceAll( "&lt;", "<" )
			.replaceAll( "&gt;", ">" );
	}
	/**
	 * Converts an HTML message history into sessions in the same text form as TrLog. Messages are
	 * grouped into one session until a message arrives at least 24 hours after that session's
	 * first message.
	 */
	static class HtmlLog extends Log {
		String yourNick;
		String nickName;
		int yourUIN;
		String theirUIN;
		String sendColour;
		String recvColour;
		final static String genStart = "<font size=3 color=";
		final static String genStart2 = ">";
		final static String genEnd = "</font>";
		/**
		 * 19 characters of genStart plus a 7-character colour and the closing ">" give 27, the
		 * offset where message text begins on a tag line.
		 */
		final static int START_LEN = (genStart.length() + 8); //+8 for #xxxxxx

		String sendStart;
		String recvStart;
		String buffer2;
		Date buffer2Date = null;

		HtmlLog( String fname, String path, BufferedReader reader ) throws IOException
		{
			super( fname, path, reader );
		}
		/**
		 * Must be called before readSess; main calls it right after setting yourNick, yourUIN and
		 * theirUIN. Each of the three searches continues from where the previous one stopped, so
		 * the nickname, sent-colour and received-colour rows must appear in that order. If the "no
		 * info" line is found instead, nickName falls back to theirUIN.
		 */
		void init() throws IOException {
			String line = reader.readLine();
			while (line != null)
			{
				if (line.matches( "<td [^>]*>Nickname:</td>" ))
				{
					line = reader.readLine();
					nickName = line.substring( line.indexOf( '>' ) + 1
					                         , line.lastIndexOf( "</td>" ) );
					break;
				}
				else if (line.trim().toLowerCase().equals( "no info for this user" ))
				{
					System.out.println( "Info: No nickname in " + filename );
					nickName = theirUIN;
					line = reader.readLine();
					break;
				}
				line = reader.readLine();
			}
			if (line == null)
			{
				System.out.println( "Error: Reached end-of-file while looking for info in "+filename );
				empty = true;
				return;
			}
			while (line != null)
			{
				if (line.matches( "<tr><td [^>]*>Sent</td><td.*bgcolor=.*" ))
				{
					int pos = line.indexOf( "bgcolor=" ) + 8; // "bgcolor="
					// Takes the 7 characters right after "bgcolor=" as the colour. sendStart then
					// matches the opening tag of sent messages.
					sendColour = line.substring( pos, pos+7 );
					sendStart = genStart+sendColour+genStart2;
					break;
				}
				line = reader.readLine();
			}
			if (line == null)
			{
				System.out.println( "Error: Could not read sent colour from "+filename );
				empty = true;
				return;
			}
			while (line != null)
			{
				if (line.matches( "<tr><td [^>]*>Recieved</td><td.*bgcolor=.*" ))
				{
					int pos = line.indexOf( "bgcolor=" ) + 8; // "bgcolor="
					recvColour = line.substring(pos,pos+7);
					recvStart = genStart+recvColour+genStart2;
					break;
				}
				line = reader.readLine();
			}
			if (line == null)
			{
				System.out.println( "Error: Could not read receive colour from "+filename );
				empty = true;
				return;
			}
		}
		/**
		 * Each message is expected as a tag line holding the timestamp in brackets, then a tag
		 * line starting the body, then lines up to genEnd. The timestamp goes out through
		 * dateBuffer[0]. The body is prefixed with "[hh:mm a] nick: " and its wrapped lines are
		 * joined. An empty string is returned when no body is found before EOF.
		 */
		String readMsg( Date dateBuffer[] ) throws Exception {
			boolean msgOpen = false;
			String msg = "";
			String line = reader.readLine();

			dateBuffer[0] = null;
			while( line != null && dateBuffer[0] == null )
			{
				if ( line.startsWith(genStart) )
				{
					int pos = line.indexOf( '(', START_LEN ) + 1;
					int pos2 = line.lastIndexOf( ')' );
					dateBuffer[0]  = sdfICQ.parse( line.substring( pos, pos2 ) );
					// setHours normalises out-of-range values, so a parsed 10:00 becomes 18:00 on
					// the previous day.
					dateBuffer[0].setHours( dateBuffer[0].getHours() + -16 ); //XXX TODO: Check your time zone!
				}
				line = reader.readLine();
			}
			while( line != null && !msgOpen )
			{
			if ( line.startsWith(genStart) )
			{
				msgOpen = true;

				// A body tag carrying the sent colour marks the user's own message. Any other
				// colour is credited to the contact.
				boolean sendMesg = line.startsWith( sendStart );
				String speaker = sdfTTime.format( dateBuffer[0] ) + " ";
				if (sendMesg)
					speaker += yourNick;
				else
					speaker += nickName;

				speaker += ": ";

				if (line.trim().endsWith( genEnd ))
				{
					msg = speaker + line.substring( START_LEN, line.lastIndexOf( genEnd ) ) + NL;
					msgOpen = false;
					break;
				}
				else if (line.trim().endsWith( "<BR>" ))
				{
					msg = speaker + line.substring( START_LEN, line.lastIndexOf( "<BR>" ) ) + NL;
				}
				else
				{
					msg = speaker + line.substring( START_LEN ) + NL;
				}
			}
			line = reader.readLine();
			}
			while( line != null && msgOpen )
			{
				if (line.trim().endsWith( genEnd ))
				{
					msg += line.substring( 0, line.lastIndexOf( genEnd ) ) + NL;
					msgOpen = false;
					break;
				}
				else if (line.trim().endsWith( "<BR>" ))
				{
					msg += line.substring( 0, line.lastIndexOf( "<BR>" ) ) + NL;
				}
				else
				{
					msg += line + NL; // unwrap lines!
				}
				line = reader.readLine();
			}
			return msg;
		}
		/**
		 * A message that opened a new day in the previous call is held in buffer2 and buffer2Date
		 * and becomes this session's first message.
		 */
		boolean readSess() throws Exception
		{
			// start of this session: a message held back from the previous call, or the next one read
			Date sessStartDate = buffer2Date;
			String mesg;
			if ( sessStartDate != null )
			{
				mesg = buffer2;
				buffer2 = null;
				buffer2Date = null;
			}
			else
			{
				Date dateBuffer[] = {null };
				mesg = readMsg( dateBuffer );
				if (mesg.length() == 0)
				{
					// EOF
					empty = true;
					reader.close();
					return false;
				}

				sessStartDate = dateBuffer[0];
			}

			Date date = sessStartDate;
			sessDate = sessStartDate;
			// The header and close lines are built to match the TrLog format, so that TrLog and
			// HtmlLog output sort and merge alike. If yourUIN is 0 or less, a fixed label is used
			// instead of the UIN.
			buffer = sessStart + ( (yourUIN > 0) ? (yourUIN+"") : "ICQ")
						 + ":" + nickName + "): "
						 + sdfTrillian.format( sessStartDate )
						 + NL + unHTMLEntity( mesg );
			Date dateBuffer[] = new Date[1];
			String msg = readMsg( dateBuffer );
			while (msg.length() > 0)
			{
				Date msgDate = dateBuffer[0];
				// The limit is 86,400,000 ms measured from the session's first message, not from
				// the previous message. With a 09:00 start, a message at 08:59 the next day stays
				// in the session, while one at 09:00 starts a new one.
				if (msgDate.getTime() >= sessStartDate.getTime() + 1000 * 60 * 60 * 24)
				{
					// new Day! new Sess!
					buffer2 = msg;
					buffer2Date = msgDate;
					break;
				}
				buffer += unHTMLEntity( msg );
				date = msgDate;
				msg = readMsg( dateBuffer );
			}
			// The close time is that of the last message kept in the session.
			buffer += sessClose + nickName + "): " + sdfTrillian.format( date ) + NL + NL + NL;
			return true;
		}
		String getBuffer()
		{
			return buffer;
		}
	}
	static int readIntFrom( BufferedReader reader ) throws IOException {
		String s = reader.readLine();
		// Any read or parse failure prints a prompt and asks again by recursion.
		try { return Integer.parseInt( s.trim() ); } catch (Exception e) { System.out.print( "You must enter a number: " ); return readIntFrom( reader ); }
	}
	static boolean readYesNoFrom( BufferedReader reader ) throws Exception {
		// The appended space makes charAt(0) valid for an empty answer, which then falls to the
		// default case and re-asks.
		String s = reader.readLine().trim() + " ";
		char c = s.charAt(0);
		switch (c)
		{
			case 'Y':
			case 'y':
				return true;
			case 'N':
			case 'n':
				return false;
			default:
				System.out.print( "Yes or No? " );
				return readYesNoFrom( reader );
		}
	}

	public static void main( String[] args ) throws Exception {

		int yourUIN = 0;
		String yourNick = null;
		String[] dirs = { "AIM", "ICQ", "IRC", "MSN", "YAHOO" };
		String logDir = "output";
		String sysLog[] = new String[ dirs.length ];
		File common = new File( logDir );
		if (!common.isDirectory() && !common.mkdir())
		{
			System.out.println( "Couldn't create '" + logDir + "' directory" );
			System.out.println( "Failed." );
			return;
		}
		// Console input is decoded as ISO-8859-1, the same charset used for the log files.
		BufferedReader inp = new BufferedReader( new InputStreamReader(  System.in, StandardCharsets.ISO_8859_1 ) );
		System.out.print( "How many folders (logs1 .. logsN) of Trillian-style <username>.log: " );
		int trFolders = readIntFrom( inp );
		System.out.print( "How many folders (icqh1 .. icqhN) of IcqHR output <UIN>.html (UIN per file): " );
		int icqFolders = readIntFrom( inp );
		if (icqFolders > 0)
		{
			System.out.print( "Your ICQ UIN (if you don't know/care, enter 0): " );
			yourUIN = readIntFrom( inp );
			System.out.print( "Your ICQ Nickname (as you want it to appear): " );
			yourNick = inp.readLine().trim();
		}
		System.out.print( "Should the logs be output to a \"Query\" folder? (Yes/No): " );
		boolean query = readYesNoFrom( inp );
		System.out.println();

		for( int i = 0; i < dirs.length; i++ )
		{
			System.out.println( "== "+dirs[i]+" ==" );

			Hashtable logs = new Hashtable();

			for( int j = 0; j < trFolders; j++ )
			{
				String path = "logs"+(j+1)+File.separator+dirs[i];
				String qpath = path+File.separator+"Query";
				File folder = new File( path );
				File qfolder = new File( qpath );
				if (!folder.isDirectory())
					continue;

				// Files from the folder and from its Query subfolder land in the same map.
				// Same-named logs in both are therefore merged into one output.
				File[][] fileLists = new File[][] { folder.listFiles(),
				                                    (qfolder.isDirectory() ?
				                                     qfolder.listFiles() : new File[0] )	};
				for (int k = 0; k < fileLists.length; k++)
				{
				File[] files = fileLists[k];
				for( int n = 0; n < files.length; n++ )
				{
					File file = files[n];
					String fname = file.getName();
					if (!file.isFile() || !fname.endsWith( ".log" ))
						continue;
					TrLog log = new TrLog( fname, file.getPath(), new BufferedReader( new FileReader( file, StandardCharsets.ISO_8859_1 ) ) );
					// The file name without ".log" is the grouping key across all input folders.
					String nick = fname.substring( 0, fname.length()-4 );
					if (logs.containsKey( nick ))
					{
						((Vector) logs.get( nick )).add( log );
					}
					else
					{
						Vector v = new Vector();
						v.add( log );
						logs.put( nick, v );
					}
				}
				}
			}

			// HTML histories are read only for dirs[1]; the contact key is the file name without
			// ".html".
			if (i == 1) // ICQ
				for( int j = 0; j < icqFolders; j++ )
				{
					File folder = new File( "icqh"+(j+1) );
					if (!folder.isDirectory())
						continue;

					File[] files = folder.listFiles();
					for( int n = 0; n < files.length; n++ )
					{
						String fname = files[n].getName();
						if (!files[n].isFile() || !fname.endsWith( ".html" ))
							continue;

						HtmlLog log = new HtmlLog( fname, files[n].getPath(), new BufferedReader( new FileReader( files[n], StandardCharsets.ISO_8859_1 ) ) );
						String nick = fname.substring( 0, fname.length()-5 );
						log.yourNick = yourNick;
						log.yourUIN = yourUIN;
						log.theirUIN = nick;
						log.init();
						if (logs.containsKey( nick ) )
						{
							((Vector) logs.get( nick )).add( log );
						}
						else
						{
							Vector v = new Vector();
							v.add( log );
							logs.put( nick, v );
						}
					}

				}

			if (logs.size() > 0)
			{
				// The output directory is created only when this network has logs. Without logs,
				// sysLog[i] stays null and the name loop below does nothing.
				sysLog[i] = logDir+File.separator+dirs[i]+(query?(File.separator+"Query"):"");
				File outDir = new File( sysLog[i] );
				if (!outDir.isDirectory() && !outDir.mkdirs())
				{
					System.out.println( "Couldn't create directory '"+sysLog[i]+"'" );
					System.out.println( "Skipping " + dirs[i] );
					continue;
				}
			}
			int outputFiles=0;
			Enumeration names = logs.keys();
			while( names.hasMoreElements() )
			{
				outputFiles++;
				int number_of_sessions=0, duplicates=0;
				String nick = (String) names.nextElement();
				Vector v = (Vector) logs.get( nick );
				for( int j = 0; j < v.size(); j++ )
				{
					Log log = (Log) v.get( j );
					// Distinct placeholder dates give each reader a comparable sessDate. A TrLog
					// whose first chunk has no header keeps its placeholder, a few milliseconds
					// after the epoch, so that chunk sorts first.
					log.sessDate = new Date( j );
					if (!log.readSess())
						//remove empty files
						v.remove( j-- );
				}
				Collections.sort( v );
				int files_merged = v.size();
				File outfile = new File( sysLog[i]+File.separator+nick+".log" );
				if (!outfile.exists())
					outfile.createNewFile();
				try {
					// An ISO-8859-1 writer maps each char up to 0xFF to one byte, so the three
					// UTF8BOM chars are written as those three bytes.
					FileWriter fw = new FileWriter(outfile, StandardCharsets.ISO_8859_1);
                                        fw.write(UTF8BOM);
					while( v.size() > 0 )
					{
						number_of_sessions++;
						Log log = (Log) v.get( 0 );
						fw.write( log.getBuffer() );
						// The list is sorted, so readers sharing the written sessDate sit right
						// after index 0. They are advanced without writing; for example, two
						// readers on the same date produce one written session and one duplicate.
						for( int j=1; j < v.size(); j++ )
							if (((Log) v.get( j )).sessDate.equals( log.sessDate ))
							{
								duplicates++;
								//skip duplicates
								if (!((Log) v.get( j )).readSess())
									v.remove( j-- );
							}
							else
								break;

						// Advancing the written reader may give it a later date, so the list is
						// sorted again before the next pick.
						if (!log.readSess())
							v.remove( 0 );
						else
							Collections.sort( v );
					}
					fw.close();
					System.out.println( nick+": merged "+files_merged
							    +" files, "+number_of_sessions
							    +" sessions, "+duplicates
							    +" duplicates" );
				} catch( IOException e ) { e.printStackTrace(); }
			}
			// Counts one file for each contact key, including contacts whose logs held no
			// sessions.
			System.out.println( outputFiles+" Files written.\n" );
		}
		inp.close();
		System.out.println( "Finished." );
	}
}
