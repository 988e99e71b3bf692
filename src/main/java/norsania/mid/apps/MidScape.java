/*
 * Renders a simple tag-based page (MML) on a Canvas and handles scrolling, focus and form input.
 * `loadURL` or `loadString` stores the page source and calls `init`. `init` scans the tags once to
 * seed form values in `values`, set up the background and timer tasks, and fetch every referenced
 * image into the same `values` table keyed by src. `paint` walks the tags again, stacking elements
 * downward through `delta` shifted by the scroll offset `top`. The element that crosses the focus
 * line `ACTIVELINE` becomes `active`. `keyPressed` scrolls, or on FIRE acts on `active`: it edits
 * text in a separate Form, sets radio or checkbox values, or follows a link or button, posting the
 * fields listed in its namelist back through `loadURL`.
 */
package norsania.mid.apps;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * MIDP MML Viewer
 */
public class MidScape extends Canvas implements CommandListener
{

	/**
	 * Static, so it is shared by every instance and each constructor call replaces it; it is told
	 * about each submitted page and about empty link targets.
	 */
	private static MidScapeListener listener = null;
	/**
	 * Chunk size in bytes used when reading streams whose length is not known in advance.
	 */
	final private static int BUFFER_SIZE=100;
	/**
	 * Y position in pixels, measured from the top of the canvas, of the focus line: an element
	 * whose painted band covers this row becomes `active`.
	 */
	final private static int ACTIVELINE=14;
	/**
	 * Gap in pixels added after an element that has no vspace attribute.
	 */
	final private static int VSPACE=1;

	private MIDlet midlet;
	private Display display;

	//variables
	private Hashtable values = new Hashtable(); //form values by name, images by src
	/**
	 * Parameters of the last remembered HTTP request, sent again together with `url` when a
	 * refresh fires; null means a GET.
	 */
	private Hashtable posted;
	/**
	 * Reused map of namelist field names to values, cleared before each submit.
	 */
	private Hashtable params = new Hashtable();
	
	/**
	 * Taken from the first Graphics passed to `paint` and kept as the base font that every paint
	 * starts from.
	 */
	private Font font = null;
	/**
	 * Scroll offset in pixels, zero or negative after each key press; it is added to every
	 * element's y position.
	 */
	private int top;

	/**
	 * Fill colour as 0xRRGGBB, used only when no background image is set.
	 */
	private int bgColor;
	/**
	 * Name from the most recently painted radiogroup; the radiobuttons that follow it belong to
	 * that group.
	 */
	private String groupname;
	/**
	 * Group of the focused radiobutton, copied from `groupname` at the moment the button gets
	 * focus.
	 */
	private String activegroup;
	/**
	 * Raw text of the focused element's tag, or null; it is set during `paint` and read in
	 * `keyPressed` and `commandAction`.
	 */
	private String active;

	private Image leftarrow;
	private Image rightarrow;
	private Image pipa;
	private Image noImg; //default image
	private Image bg;	

	private String url;
	/**
	 * Directory prefix ending in '/' of the last loaded page; relative links and image sources are
	 * appended to it.
	 */
	private String baseUrl;


	/**
	 * The field in the open edit Form; `commandAction` reads its text back.
	 */
	private TextField textField;

	final private static Command c_OK = new Command("Ok",Command.OK,1);
	
	/**
	 * MML source
	 */
	private String source;
	
	/**
	 * Running y offset during `paint`; after a full paint it holds the content height, which
	 * `keyPressed` uses to limit downward scrolling.
	 */
	private int delta; //adjustment of textstrings
	
	private int marqueeTick=0; //marquee movement and blink ticker

	/**
	 * A single timer thread runs both the refresh task and the blink task.
	 */
	private Timer timer = new Timer();
	private TimerTask task = null;
	private TimerTask blinkTask = null;
	
	/**
	 * Create MidScape object.
	 * @param midlet MIDlet that activate this MidScape
	 */
	public MidScape(MIDlet midlet,MidScapeListener listener)
	{
		this.midlet = midlet;
		// Assigns the static field, so the listener of the newest MidScape is the one every
		// instance notifies.
		this.listener = listener;
		display = Display.getDisplay(midlet);
		// An IOException stops this sequence, so any images after the one that failed stay null.
		try {
			leftarrow=Image.createImage("/leftarrow.png");
			rightarrow=Image.createImage("/rightarrow.png");
			pipa=Image.createImage("/pipa.png");
			noImg=Image.createImage("/no.png");
		} catch (IOException e) {
			Error("Kép betöltés"+e.getMessage()); //image loading error!
		}
	}

	private void Error(String s) {
		log(s);
		// Alerts are shown only once some screen is current; afterwards MIDP returns to the screen
		// that was current before the alert.
		if (display.getCurrent() == null) return;
		Alert alert=new Alert("Error!",s,null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	}


	/**
	 *	 Responds to command events.
	 */
	public void commandAction(Command command, Displayable screen)
	{
		// Only OK on the edit Form is handled: the typed text is stored under the edit's name,
		// then the canvas is shown again.
		if (screen instanceof Form) {
			// Edit screen
			if (command == c_OK) {
				if (active.startsWith("<edit ")) {
					values.put(getAttribute(active,"name"),textField.getString());
				}
				display.setCurrent(this);
			}
		}
	}	

	/**
	 * Decodes only &lt; &gt; &quot; and &amp;, in a single pass; any other '&' is copied as it is.
	 * For example "a&amp;lt;" becomes "a&lt;" and is not decoded a second time.
	 */
	private String unescapeXml(String in) {
		StringBuffer ret=new StringBuffer();
		char ch;
		int i=0;
		
		while (i<in.length()) {
			ch=in.charAt(i++);
			if (ch=='&') {
				if (in.startsWith("lt;",i)) {
					ret.append('<');
					i+=3;
				} else if (in.startsWith("gt;",i)) {
					ret.append('>');
					i+=3;
				} else if (in.startsWith("quot;",i)) {
					ret.append("\"");
					i+=5;
				} else if (in.startsWith("amp;",i)) {
					ret.append("&");
					i+=4;
				} else
					ret.append(ch);
			} else
				ret.append(ch);
		}
		return ret.toString();
	}


	/**
	 * Percent-encodes the UTF-8 bytes of the text, keeping only letters, digits and "-_.*". A
	 * space becomes %20, and "é" (bytes C3 A9) becomes "%C3%A9".
	 */
	private String urlEncode(String in) throws IOException {
		StringBuffer ret=new StringBuffer();
		byte[] b=in.getBytes("UTF-8");
		String hex="0123456789ABCDEF";
		int ch;

		for (int i=0;i<b.length;i++) {
			// The mask turns a negative byte into the range 0..255, so the two hex digits index
			// correctly.
			ch=b[i]&0xff;
			if ((ch>='a' && ch<='z') || (ch>='A' && ch<='Z') || (ch>='0' && ch<='9') || "-_.*".indexOf(ch)!=-1)
				ret.append((char)ch);
			else
				ret.append('%').append(hex.charAt(ch>>4)).append(hex.charAt(ch&15));
		}
		return ret.toString();
	}

	/**
	 * Wraps the text at spaces into lines narrower than the canvas, draws each line at
	 * `delta+top`, and adds one font height to `delta` per line. With "aa bb cc" where only "aa
	 * bb" fits: the scan stops with begin=5, so "aa bb" is drawn, then "cc" is drawn on the next
	 * line. An unknown alignment draws nothing but still advances `delta`.
	 */
	private void drawText(String alignment,String text,Graphics g,Font f) {
		String line;
		int i;
		int end=0;
		int begin=0;
												
		while(text.length()!=0) {
			end=0; //vissza szurkal az elejere
			i=0;
			// Each pass moves to the next space; `begin` trails one space behind, so it ends at
			// the last space whose prefix still fit.
			while (f.substringWidth(text,0,i)<getWidth()) {
				begin=end;
				end=i;
				end=text.indexOf(" ",end+1);
				if (end==-1) {
					if (f.substringWidth(text,0,text.length())<getWidth()
							|| begin==0)
						begin=text.length();
					break;
				}
				i=end;
			}
			// A first word wider than the screen still gets a line of its own, cut at its
			// following space, so the loop always makes progress.
			if (begin==0 && end!=-1) begin=end;
			line=text.substring(0,begin);
			// On the last piece `begin` equals the length; pulling it back by one makes the
			// substring below return "" and end the loop.
			if (begin+1>text.length()) begin=text.length()-1;
			if (alignment.equals("LEFT")) {
				g.drawString(line, 0, delta+top,Graphics.LEFT | Graphics.TOP);
			} else if (alignment.equals("CENTER")) { 
				g.drawString(line, getWidth()/2, delta+top,Graphics.HCENTER | Graphics.TOP);
			} else if (alignment.equals("RIGHT")) {
				g.drawString(line, getWidth(), delta+top,Graphics.RIGHT| Graphics.TOP);
			}
			text=text.substring(begin+1);
			delta+=f.getHeight();
		}

	}
	
	/**
	 * MML attributum kivonása
	 */
	protected String getAttribute(String source,String name) {
	
		int from;
		int p;
		char ch;
		
		from=0;

		// Matches `name="` in lower case, then in upper case only. A hit counts only when the
		// character before it is whitespace, so asking for "src" skips the tail of "activesrc" and
		// searches on from p+1. Returns the unescaped text up to the next quote, or null if the
		// attribute is absent.
		while (true) {

			// In case of uppercase XML or MML
			p=source.indexOf(name.toLowerCase()+"=\"",from);
			
			if (p == -1) 
				p=source.indexOf(name.toUpperCase()+"=\"",from);

			if (p == -1) return null;
			ch=source.charAt(p-1);
			
			if (ch<=' ') return unescapeXml(source.substring(p+name.length()+2,source.indexOf("\"",p+name.length()+2)));
			
			from=p+1;
		}
	}
	
	/**
	 * Returns the image stored under this src, or the `noImg` placeholder while it has not been
	 * stored yet.
	 */
	protected Image getImage(String link) {			
		Image im=(Image)values.get(link);
		if (im!=null) return im;
		return noImg;
	}
	
	/**
	 * Resets page state (form values and the image cache are cleared, so edits are lost on every
	 * load and refresh), starts timers, and collects form defaults and image sources. Images are
	 * fetched after the first repaint, with a repaint after each one, so the page first appears
	 * with placeholders.
	 */
	private void init() {
		String link;
		String data;
		String attr;
		Vector imglinks=new Vector();
		
		values.clear();
		//default values
		bgColor=0xffffff;
		bg=null;
		top=0;
		active=null;
		marqueeTick=0;
		//kill old timer tasks
		if (task!=null) {
			task.cancel();
			task=null;
		}
		if (blinkTask!=null) {
			blinkTask.cancel();
			blinkTask=null;
		}
		//start new Timer task if blinktext or marquee defined
		if (source.indexOf("blinkcolor")!=-1 || source.indexOf("marquee")!=-1) {
			// Ticks every 500 ms after a 500 ms delay; the test is on the raw source, so the words
			// anywhere in the page start it.
			blinkTask=new BlinkTask();
			timer.schedule(blinkTask,500,500);
		}

		data=source;
		// Each step takes everything up to and including the next '>' as one chunk; a tag is
		// recognised only when the trimmed chunk starts with it.
		while (data.indexOf("<")!=-1) {
			link=data.substring(0,data.indexOf(">")+1).trim();
			data=data.substring(data.indexOf(">")+1);
			//name;value szerenti gyujtes
			if (link.startsWith("<img ")) {
				imglinks.addElement(getAttribute(link,"src"));
			} else if (link.startsWith("<button ")) {
				imglinks.addElement(getAttribute(link,"src"));
				imglinks.addElement(getAttribute(link,"activesrc"));
			} else if (link.startsWith("<edit ")) {
				attr=getAttribute(link,"value");
				if (attr==null) attr="";
				values.put(getAttribute(link,"name"),attr);
			} else if (link.startsWith("<radiogroup ")) {
				values.put(getAttribute(link,"name"),getAttribute(link,"default"));
			} else if (link.startsWith("<field ")) {
				values.put(getAttribute(link,"name"),getAttribute(link,"value"));
			} else if (link.startsWith("<bg ")) {
				// Colours are hexadecimal RRGGBB, so "ff0000" gives 0xff0000.
				attr=getAttribute(link,"color");
				if (attr!=null)
					bgColor=Integer.parseInt(attr,16);
				link=getAttribute(link,"src");
				if (link!=null)
					bg=loadImageURL(link);
			} else if (link.startsWith("<refresh ")) {
				task=new RefreshTask();
				// One-shot timer with the time given in seconds; refreshing reloads the page,
				// which runs init again and schedules the next refresh.
				timer.schedule(task,Integer.parseInt(getAttribute(link,"time"))*1000);
				
			} else if (link.startsWith("<checkbox ")) {
				values.put(getAttribute(link,"name"),getAttribute(link,"value"));
			}

		}
		
		serviceRepaints();
		repaint();

		for (int i=0;i<imglinks.size();i++) {
			link=(String)imglinks.elementAt(i);
			log("SRC="+link);

			// A src already stored is not fetched again, so a repeated image is loaded once per
			// page.
			if (values.get(link)==null)
				values.put(link,loadImageURL(link));
			serviceRepaints();
			repaint();
		}
	}

	/**
	 * Runs on the timer thread: even tick values show blinkcolor, and each tick moves the marquee.
	 */
	private class BlinkTask extends TimerTask {
	    public void run() {
			marqueeTick++;
			repaint();
		}
	}
	
	private class RefreshTask extends TimerTask {
	    public void run() {
			// Hands the reload to the display thread, repeating the last remembered request with
			// the same posted values.
			display.callSerially(new Runnable() {
				public void run() {
					loadURL(url,posted);
				}
			});
		}
	}	

	/**
	 * RIGHT and LEFT scroll a page of 60 px, UP and DOWN scroll 10 px.
	 */
	public void keyPressed(int keyCode) {

		switch(getGameAction(keyCode)) {

			case Canvas.RIGHT:
				top+=60;
				break;
				
			case Canvas.LEFT:
				// Downward scrolling continues only while -top is at most the last content height.
				// With delta=200 and top=-195 one step gives -205; the next press fails the test
				// and stops.
				if (-top<=delta) top-=60;
				break;

			case Canvas.UP:
				top+=10;
				break;
								
			case Canvas.DOWN:
				if (-top<=delta) top-=10;
				break;
								

			case Canvas.FIRE: {
				if (active==null) return;
				int inputType=0;
				String value;
				if (active.startsWith("<edit ")) {
					// The Form starts with the stored value; maxlength defaults to 255 and unknown
					// types leave inputType at 0, which is TextField.ANY.
					value=(String) values.get(getAttribute(active,"name"));
					Form f=new Form("Edit");
					String maxlength=getAttribute(active,"maxlength");
					if (maxlength==null) maxlength="255";
					
					String type=getAttribute(active,"type");
					if (type==null || type.equals("ANY"))
						inputType=TextField.ANY;
					else {
						if (type.equals("NUMERIC"))
							inputType=TextField.NUMERIC;
						if (type.equals("PASSWORD"))
							inputType=TextField.PASSWORD;
					}
					textField= new TextField("",
										     value, Integer.parseInt(maxlength),
										     inputType);
					f.append(textField);
				    f.addCommand(c_OK);
				    f.setCommandListener(this);
					display.setCurrent(f);
				} else if (active.startsWith("<radiobutton ")) {
					// Selecting a radiobutton stores its value as the value of its whole group.
					values.put(activegroup,getAttribute(active,"value"));
				} else if (active.startsWith("<checkbox ")) {
					String name=getAttribute(active,"name");
					String val=(String)values.get(name);
					// Any stored value other than "true" becomes "true".
					if (val.equals("true")) 
						values.put(name,"false");
					else
						values.put(name,"true");
				} else 
				if (active.startsWith("<button ") ||
					active.startsWith("<link ")) {
						
					String a=getAttribute(active,"href");
					String namelist=getAttribute(active,"namelist");

					String n;
					String v;
					// Without a namelist the target is loaded with GET; otherwise the
					// space-separated names are looked up and posted. For "user pass" the loop
					// takes "user", and the leftover "pass" is added after the loop.
					if (namelist==null || namelist.length()==0) 
						loadURL(a,null);
					else {
						int i;
						params.clear();
						while ((i=namelist.indexOf(" "))!=-1) {
							n=namelist.substring(0,i);
							namelist=namelist.substring(i+1);
							v=(String)values.get(n);
							params.put(n,v);
						}
						if (namelist.length()!=0) {
							v=(String)values.get(namelist);
							params.put(namelist,v);
						}
						loadURL(a,params);
					}
				}
				} break;
		}
		// Keeps the view from scrolling above the first element.
		if (top>0) top=0;
		repaint();
	}

	/**
	 * Holding a key repeats its whole action, FIRE included.
	 */
	public void keyRepeated(int keyCode) {
		keyPressed(keyCode);	
	}


	/**
	 * Fetches a URL and returns the whole body. The request is a POST when posttext is non-null,
	 * even if it is empty; otherwise it is a GET. With remember set, the URL and parameters are
	 * saved for refresh; image loads pass false.
	 */
	private byte[] loadHttpURL(String source,Hashtable posttext,boolean remember) throws IOException  {
		InputStream din=null;
		 byte[] ret=null;
		 HttpConnection c=null;
		 OutputStream out=null;
		 String content=null;
		 
		 c=(HttpConnection)Connector.open(source);
		 try {
		 if (posttext==null) { //if posttext is defined then we use POST
		 	c.setRequestMethod(HttpConnection.GET);
		 } else
		 	c.setRequestMethod(HttpConnection.POST);
		 	
		 c.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
		 c.setRequestProperty("Content-Language", "en-US");
		 c.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		 	
		 if (posttext!=null) {
		 	Enumeration p=posttext.keys();
		 	String key;
		 	String val;
		 	
		 	while (p.hasMoreElements()) {
		 		key=(String)p.nextElement();
		 		val=(String)posttext.get(key);
		 		// Pairs are joined with '&' in Hashtable enumeration order, so the field order is
		 		// not fixed.
		 		if (content==null) 
		 			content=urlEncode(key)+"="+urlEncode(val);
		 		else
		 			content+="&"+urlEncode(key)+"="+urlEncode(val);
		 	}
		 }
		 if (remember) {
		 	this.url=source;
		 	this.posted=posttext;
		 }
			 	
		 if (content!=null) {
		 	out=c.openOutputStream();
		 	log("posted: ["+content+"]");
		 	out.write(content.getBytes()); 
		 	out.flush();
			out.close();
		}
		 
		 din= c.openInputStream();
		 
		ByteArrayOutputStream bOut=null;
		
		// A non-positive length means the server gave none, so the body is read in chunks until
		// end of stream.
		int length=(int)c.getLength();

		if (length<=0) {
			// Unknown length

			byte[] buffer= new byte[BUFFER_SIZE];
			bOut = new ByteArrayOutputStream();
			int n;
			while ((n=din.read(buffer)) !=-1) {
				bOut.write(buffer,0,n);
			}
			ret=bOut.toByteArray();
		} else {
			ret= new byte[length];
			// a single read may return only part of the body
			int off=0;
			int n;
			// If the stream ends early, the rest of the array stays zero.
			while (off<length && (n=din.read(ret,off,length-off))!=-1) {
				off+=n;
			}
		}
		
		return ret;
		} finally {
			// Runs on both success and failure, so the connection is closed whichever way the
			// method ends.
			if (out!=null) out.close();
			if (din!=null) din.close();
			c.close();
		}
	}


	/**
	 * Any failure yields the placeholder rather than an exception.
	 */
	private Image loadImageURL(String source) {
		String file="file://";
		String http="http://";
		byte[] bytes;
		Image ret=noImg; //NOIMAGE

		if (source.startsWith(file) || source.startsWith(http));
		else {
			if (source.startsWith("/")) source=source.substring(1); //will be used base!
			source=baseUrl+source;
		}

		try {
			if (source.startsWith(file)) { //jar fileok!
				source=source.substring(file.length());
				if (!source.startsWith("/")) source="/"+source;
				return Image.createImage(source);
			} else if (source.startsWith(http)) {
				bytes=loadHttpURL(source,null,false);
				return Image.createImage(bytes, 0, bytes.length);
			} else {
				Error("Unsupported Protocol");
				return ret;
			}
		} catch (Exception e) {
			return ret;
		}
	}

	/**
	 * Shows markup given directly; clearing `posted` makes a later refresh use GET. `url` and
	 * `baseUrl` are left as they were.
	 */
	public void loadString(String source) {
		this.source=source;

		posted=null;
		init();
	}
			
	public void loadURL(String source,Hashtable posttext) {
		this.url=source;

		String file="file://";
		String http="http://";
		byte[] data=null;

		// A null or empty target loads nothing; the listener gets the call with a null page so the
		// host can act on it.
		if (source==null ||url.length()==0) { //NULL ok
			listener.submited(source, posttext,null);
			return;
		}
		if (source.startsWith(file) || source.startsWith(http));
		else {
			if (source.startsWith("/")) source=source.substring(1);
			source=baseUrl+source;
		}
		
		if (source.startsWith(file)) { //jar fileok!
			String path=source.substring(file.length());
			if (!path.startsWith("/")) path="/"+path;
			// Reads the whole resource in chunks of `BUFFER_SIZE` and decodes it with the platform
			// default encoding.
			DataInputStream din=new DataInputStream(getClass().getResourceAsStream(path));
			ByteArrayOutputStream bOut=new ByteArrayOutputStream();

			this.source="";
				
			byte[] b=new byte[BUFFER_SIZE];

			try {
				do {
					int j=din.read(b);
					if (j==-1) break;
					bOut.write(b,0,j);
				} while (true);
				this.source=new String(bOut.toByteArray());
				din.close();
			} catch (Exception e) {
				Error(e.getMessage());
				// Falls back to the start page, but not when that page itself failed, which stops
				// endless recursion.
				if (!path.equals("/index.mml")) loadURL("file://index.mml",null);
			}
		} else if (source.startsWith(http)) {
			try {
				data=loadHttpURL(source,posttext,true);
				String old=this.source;
				this.source=new String(data).trim();
log("Source:"+this.source);
				// The listener sees the response before it is checked as MML.
				if (params!=null) listener.submited(source, posttext,this.source);
				
				// A response not wrapped in <mml>...</mml> is rejected and the previous page
				// source is kept.
				if (!this.source.startsWith("<mml>") ||
					!this.source.endsWith("</mml>")) {
					Alert alert=new Alert("Error!","MML page required!",null, AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert);
					this.source=old;
				}
			} catch (IOException e) {
				Error(e.getMessage());
			}
		} else 
			Error("Unsupported Protocol");
		int n;
		if ((n=source.lastIndexOf('/'))!=-1) {
			//mml baseurl+1
			baseUrl=source.substring(0,n+1);
		}
		init();
	}


	private void log(String s) {
		System.out.println(s);
	}

	

	public void paint(Graphics g) {
		Font f;
		
		String data;
		String vspaceAttr;
		Image im;
		int hrWidth;
		int i;
		
		delta=0;
		// `delta` restarts at zero and the font restarts from the base font, so a <font> tag
		// affects only the elements after it within a single paint.
		if (font==null) font=g.getFont();
		f=font;
	
		g.setFont(font);

		int textcolor=0;
		int oldtextcolor=0;
		g.setColor(oldtextcolor);
		
		// The image is tiled from the top-left corner to fill the canvas.
		if (bg!=null) {
			for (int x=0;x<getWidth();x+=bg.getWidth())
				for (int y=0;y<getHeight();y+=bg.getHeight())
					g.drawImage(bg, x, y, Graphics.LEFT | Graphics.TOP);
		} else {
			g.setColor(bgColor);
			g.fillRect(0,0,getWidth(),getHeight());
		}
	
		data=source;
		while (data.indexOf("<")!=-1) {
			// Elements below the bottom edge are not visited, so focus is chosen only among
			// visible ones.
			if (delta+top>=getHeight()) break;

			String link=data.substring(0,data.indexOf(">")+1).trim();
			data=data.substring(data.indexOf(">")+1);
			//name;value szerenti gyujtes

			g.setColor(textcolor);

			//if just past ACTIVELIST then active is deleted!
			if (delta+top<ACTIVELINE) {
				// Each tag that starts above the focus line clears focus, so a focused element
				// keeps it only while no later tag starts above the line.
				active=null;					
			}


			if (link.startsWith("<textcolor ")) {
				// Sets the default colour for the elements that follow.
				textcolor=Integer.parseInt(getAttribute(link,"color"),16);
			} else if (link.startsWith("<img ")) {
				String align=getAttribute(link,"align");
				if (align==null) align="CENTER";
				
				vspaceAttr=getAttribute(link,"vspace");
				
				int vspace=VSPACE;
				if (vspaceAttr!=null) vspace=Integer.parseInt(vspaceAttr);

				im=getImage(getAttribute(link,"src"));
				if (align.equals("LEFT")) {
					g.drawImage(im, 0, delta+top, Graphics.LEFT | Graphics.TOP);
				} else if (align.equals("CENTER")) { //center
					g.drawImage(im, getWidth()/2, delta+top, Graphics.HCENTER | Graphics.TOP);
				} else if (align.equals("RIGHT")) {
					g.drawImage(im, getWidth(), delta+top, Graphics.RIGHT| Graphics.TOP);
				}
				
				// The height of the drawn image, placeholder included, decides where the next
				// element goes.
				delta+=im.getHeight()+vspace;
			} else if (link.startsWith("<button ")) {

				String align=getAttribute(link,"align");
				if (align==null) align="CENTER";
				
				vspaceAttr=getAttribute(link,"vspace");

				int vspace=VSPACE;
				if (vspaceAttr!=null) vspace=Integer.parseInt(vspaceAttr);
			
				//link maradt szam per image
				im=getImage(getAttribute(link,"src"));

				//activelist
				if (delta+top<=ACTIVELINE && 
					 delta+top+im.getHeight()>=ACTIVELINE) {
					//terelgetes ha hatul nincs link >>>
					im=getImage(getAttribute(link,"activesrc"));
					// Whether the button spans the focus line is judged by the height of its
					// normal image; the activesrc image is then drawn in its place.
					active=link;
				}

				if (align.equals("LEFT")) {
					g.drawImage(im, 0, delta+top, Graphics.LEFT | Graphics.TOP);
				} else if (align.equals("CENTER")) { //center
					g.drawImage(im, getWidth()/2, delta+top, Graphics.HCENTER | Graphics.TOP);
				} else if (align.equals("RIGHT")) {
					g.drawImage(im, getWidth(), delta+top, Graphics.RIGHT| Graphics.TOP);
				}
				delta+=im.getHeight()+vspace;

			} else if (link.startsWith("<text ")) {
				String align=getAttribute(link,"align");
				if (align==null) align="CENTER";
				
				String text=getAttribute(link,"text");
				
				vspaceAttr=getAttribute(link,"vspace");

				int vspace=VSPACE;
				if (vspaceAttr!=null) vspace=Integer.parseInt(vspaceAttr);
				
				String color=getAttribute(link,"color");
				String blinkcolor=getAttribute(link,"blinkcolor");
				
				// With blinkcolor set, even ticks use it and odd ticks fall back to color or the
				// current text colour.
				if (blinkcolor!=null && marqueeTick%2==0) {
					g.setColor(Integer.parseInt(blinkcolor,16));
				}  else if (color!=null) {
					g.setColor(Integer.parseInt(color,16));
				} else
					g.setColor(textcolor);
					
				drawText(align,text,g,f);
				delta+=vspace;
			} else if (link.startsWith("<link ")) {
				String text=getAttribute(link,"text");
				String align=getAttribute(link,"align");
				String color=getAttribute(link,"color");
				if (align==null) align="CENTER";
				vspaceAttr=getAttribute(link,"vspace");

				int vspace=VSPACE;
				if (vspaceAttr!=null) vspace=Integer.parseInt(vspaceAttr);
				
				//alahuzottan

				Font f2=Font.getFont(f.getFace(),f.getStyle()|Font.STYLE_UNDERLINED,f.getSize());
				// The underlined font is used for drawing only; the focus test below uses the
				// plain font's height.
				g.setFont(f2);
				if (delta+top<=ACTIVELINE && 
					 delta+top+f.getHeight()>=ACTIVELINE) {
					//terelgetes ha hatul nincs link >>>
					g.setColor(Integer.parseInt(getAttribute(link,"activecolor"),16));
					active=link;
				} else if (color!=null) {
					g.setColor(Integer.parseInt(color,16));
				} else {
					g.setColor(textcolor);
				}
				drawText(align,text,g,f2);
				g.setFont(f); //undo
				delta+=vspace;
				
			} else if (link.startsWith("<font ")) { //color is not changed by <font>
				String face=getAttribute(link,"face");
				String size=getAttribute(link,"size");
				String style=getAttribute(link,"style");
				int f_face=0;
				int f_size=0;
				int f_style=0;
				
				int vspace=VSPACE;
				
				vspaceAttr=getAttribute(link,"vspace");
				
				// Unrecognised names leave 0, which MIDP defines as the system face, medium size
				// and plain style.
				if (face==null) f_face=f.getFace();
				else if (face.equals("MONOSPACE")) f_face=Font.FACE_MONOSPACE;
				else if (face.equals("PROPORTIONAL")) f_face=Font.FACE_PROPORTIONAL;
				else if (face.equals("SYSTEM")) f_face=Font.FACE_SYSTEM;
				
				if (size==null) f_size=f.getSize();
				else if (size.equals("SMALL")) f_size=Font.SIZE_SMALL;
				else if (size.equals("MEDIUM")) f_size=Font.SIZE_MEDIUM;
				else if (size.equals("LARGE")) f_size=Font.SIZE_LARGE;
				
				if (style==null) f_style=f.getStyle();
				else if (style.equals("BOLD")) f_style=Font.STYLE_BOLD;
				else if (style.equals("ITALIC")) f_style=Font.STYLE_ITALIC;
				else if (style.equals("PLAIN")) f_style=Font.STYLE_PLAIN;
				else if (style.equals("BOLDITALIC")) f_style=Font.STYLE_BOLD | Font.STYLE_ITALIC;

				f=Font.getFont(f_face,f_style,f_size);
				
				if (vspaceAttr!=null) vspace=Integer.parseInt(vspaceAttr);

				g.setFont(f);
			} else if (link.startsWith("<edit ")) {
				String align=getAttribute(link,"align");
				if (align==null) align="CENTER";
				
				vspaceAttr=getAttribute(link,"vspace");
				int vspace=VSPACE;
				if (vspaceAttr!=null) vspace=Integer.parseInt(vspaceAttr);
				
				String data2=getAttribute(link,"width");
				if (data2==null) data2="80"; //default 80%

				String color=getAttribute(link,"color");

				int width=Integer.parseInt(data2);
				// Width is a percentage of the canvas width minus 5, at least 20. On a 176 px
				// screen, 80 gives a box 136 px wide, placed at x=20 when centred, x=37 when
				// right-aligned and x=2 otherwise.
				if (width<20) width=20;
				
				data2=(String) values.get(getAttribute(link,"name"));
				//ACTIVELIST
				if (delta+top<=ACTIVELINE && 
					 delta+top+f.getHeight()>=ACTIVELINE) {
					//terelgetes ha hatul nincs link >>>
					oldtextcolor=Integer.parseInt(getAttribute(link,"activecolor"),16);
					g.setColor(oldtextcolor);
					active=link;
				} else if (color!=null) {
					oldtextcolor=Integer.parseInt(color,16);
					g.setColor(oldtextcolor);
				} else
					oldtextcolor=textcolor;
				
				//oldbackground rajz
				i=width*(getWidth()-5)/100;
				String type=getAttribute(link,"type");
				if (type!=null && type.equals("PASSWORD"))
					data2="*******";
				else {
					//clipping
					int z=f.stringWidth("...");
					int j;
					// Finds the first prefix that, with "...", would fill the box minus 4 px; j-1
					// characters are kept. If the whole value fits, j ends at length+1 and nothing
					// is cut.
					for (j=1;data2.length()>=j;j++) {
						if (f.substringWidth(data2,0,j)+z>=i-4) break;
					}
					

					if (data2.length()>j-1)
						data2=data2.substring(0,j-1)+"...";
				}
				
				int txoffset=2;
				g.setColor(0xffffff);
				
				if (align.equals("CENTER")) {
					txoffset=(getWidth()-i)/2;
				} else if (align.equals("RIGHT")) {
					txoffset=getWidth()-i-3;
				}
				// The white field with dark top and left edges and light bottom and right edges
				// looks sunken.
				g.fillRect(txoffset,delta+top+1,i,f.getHeight()-3);
				
				g.setColor(0x333333); //dark gray
				g.drawLine(txoffset,delta+top+1,txoffset+i,delta+top+1);
				g.drawLine(txoffset,delta+top+1,txoffset,delta+top+f.getHeight()-3+1);
				g.setColor(0x999999); //light gray
				g.drawLine(txoffset+1,delta+top+f.getHeight()-3+1,txoffset+i,delta+top+f.getHeight()-3+1);
				g.drawLine(txoffset+i,delta+top+2,txoffset+i,delta+top+f.getHeight()-3+1);

				//vege
				
				g.setColor(oldtextcolor);
				g.drawString(data2, txoffset+2, delta+top, Graphics.LEFT | Graphics.TOP);
				
				delta+=vspace+f.getHeight();
			} else if (link.startsWith("<radiogroup ")) {
				// Stores the group name for the radiobuttons that follow; the title is drawn at
				// the left edge.
				groupname=getAttribute(link,"name");
				String title=getAttribute(link,"title");
				int vspace=VSPACE;

				vspaceAttr=getAttribute(link,"vspace");
				if (vspaceAttr!=null) vspace=Integer.parseInt(vspaceAttr);
				
				g.drawString(title, 0, delta+top, Graphics.LEFT | Graphics.TOP);
				delta+=f.getHeight()+vspace;
			} else if (link.startsWith("<radiobutton ")) {
				int vspace=VSPACE;
				
				vspaceAttr=getAttribute(link,"vspace");
				if (vspaceAttr!=null) vspace=Integer.parseInt(vspaceAttr);

				// Uses a strict < here, while the other widgets use <=.
				if (delta+top<ACTIVELINE && 
					 delta+top+f.getHeight()>=ACTIVELINE) {
					//terelgetes ha hatul nincs link >>>
					g.setColor(Integer.parseInt(getAttribute(link,"activecolor"),16));
					active=link;
					activegroup=groupname; //hackolas ide
				}
				g.drawString(getAttribute(link,"text"), 22, delta+top-6,Graphics.LEFT | Graphics.TOP);
				g.setColor(0xffffff);
				g.fillArc(6,delta+top-2,9,9,0,360);
				g.setColor(0x333333);
				g.drawArc(6,delta+top-2,9,9,45,180);
				g.setColor(0x999999);
				g.drawArc(6,delta+top-2,9,9,225,180);
				g.setColor(0);
				// The dot is filled when the group's stored value equals this button's value.
				if (((String)values.get(groupname)).equals(getAttribute(link,"value"))) {
					g.fillArc(8,delta+top,5,5,0,360);
				}
				//next
				delta+=f.getHeight()+vspace;
			} else if (link.startsWith("<checkbox ")) {
				int vspace=VSPACE;
				
				vspaceAttr=getAttribute(link,"vspace");
				if (vspaceAttr!=null) vspace=Integer.parseInt(vspaceAttr);
				// For checkboxes the focus band also includes the vspace below.
				if (delta+top<=ACTIVELINE && 
					 delta+top+f.getHeight()+vspace>=ACTIVELINE) {
					//terelgetes ha hatul nincs link >>>
					g.setColor(Integer.parseInt(getAttribute(link,"activecolor"),16));
					active=link;
				}
				
				g.drawString(getAttribute(link,"text"), 22, delta+top,Graphics.LEFT | Graphics.TOP);
				g.setColor(0xffffff);
				g.fillRect(5,delta+top+3,10,10);
				g.setColor(0x333333);
				g.drawLine(5,delta+top+3,5,delta+top+13);
				g.drawLine(5,delta+top+3,15,delta+top+3);
				g.setColor(0x999999);
				g.drawLine(15,delta+top+4,15,delta+top+13);
				g.drawLine(6,delta+top+13,15,delta+top+13);
				g.setColor(textcolor);
				// The tick image is drawn only when the stored value is exactly "true".
				if (((String)values.get(getAttribute(link,"name"))).equals("true")) {
					g.drawImage(pipa, 7, delta+top+5,Graphics.LEFT | Graphics.TOP);
				}
				//next
				delta+=f.getHeight()+vspace;
			} else if (link.startsWith("<hr")) {
				// The "<hr" prefix matches with or without a space, as does "<br" below.
				hrWidth=Integer.parseInt(getAttribute(link,"width"));
				
				int vspace=VSPACE;

				vspaceAttr=getAttribute(link,"vspace");
				if (vspaceAttr!=null) vspace=Integer.parseInt(vspaceAttr);

				g.setColor(Integer.parseInt(getAttribute(link,"color"),16));

				// Width is a percentage, centred: on a 176 px screen, 50 gives a margin of 44 on
				// each side and a line from 44 to 132.
				i=(getWidth()*(100-hrWidth))/200;
				g.drawLine(i,delta+top,getWidth()-i,delta+top);
				delta+=vspace;
			} else if (link.startsWith("<br")) {
				int vspace=VSPACE;

				vspaceAttr=getAttribute(link,"vspace");
				if (vspaceAttr!=null) vspace=Integer.parseInt(vspaceAttr);

				delta+=vspace;
			} else if (link.startsWith("<marquee ")) {
				String text=getAttribute(link,"text")+"  "; //padding

				vspaceAttr=getAttribute(link,"vspace");

				int vspace=VSPACE;
				if (vspaceAttr!=null) vspace=Integer.parseInt(vspaceAttr);
			
				String color=getAttribute(link,"color");					
				String blinkcolor=getAttribute(link,"blinkcolor");
				
				if (blinkcolor!=null && marqueeTick%2==0) {
					g.setColor(Integer.parseInt(blinkcolor,16));
				}  else if (color!=null) {
					g.setColor(Integer.parseInt(color,16));
				} else
					g.setColor(textcolor);
				
				//marquee tick maki
				int width=f.stringWidth(text);
			
				// The text starts at the right edge and moves left 10 px per tick, restarting
				// after (textWidth+screenWidth)/10 ticks. With width 176 and text 100 px the
				// period is 27 ticks, and tick 5 puts x at 126.
				g.drawString(text, getWidth()- marqueeTick%((width+getWidth())/10)*10 ,
				                    delta+top, Graphics.LEFT | Graphics.TOP);	
				
				delta+=vspace+f.getHeight();
			}
		}

		//scroll triangle
		g.drawImage(leftarrow, 0, 11, Graphics.LEFT| Graphics.TOP);
		// Drawn last so that both arrows sit on top of the content.
		g.drawImage(rightarrow, getWidth(), 11, Graphics.RIGHT| Graphics.TOP);
	}

}
