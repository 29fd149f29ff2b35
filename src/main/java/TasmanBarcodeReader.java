/*
 * Runs a TCP server for barcode reading. A client sends an image, either as a file path or as raw
 * 1- or 8-bit pixel rows, then a list of options, then asks for a read and queries each result by
 * index. run() serves one connection: it blocks in accept, starts a new thread on the same object
 * to wait for the next client, then loops over text commands. The image, settings and results live
 * in run's locals, so each connection has its own; the listening socket and the two flags are
 * shared by all threads. Replies are "ok", "??", or a two-byte little-endian length optionally
 * followed by one byte per character.
 */
import app.barcode.BarCode;
import app.barcode.GrayImage;
import app.barcode.Settings;

import java.awt.Canvas;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JDialog;

/** Socket server giving clients access to barcode reading */
public class TasmanBarcodeReader implements Runnable {

	/**
	 * The listening socket shared by every connection thread; closing it on "shutdown" makes
	 * accept fail in the thread waiting for the next client.
	 */
	private ServerSocket serverSocket;
	private boolean logging;
	private boolean showImages;

	/** Parses the port and the -d (logging) and -v (show images) flags, then starts the server */
	public static void main(String[] args) {
		// Any numeric argument replaces the port and the last one wins; a negative number is made
		// positive, so "-8080" gives 8080. "-d" and "-v" fail to parse as numbers and are matched
		// in the catch.
		int port  = 11000;
		boolean logging = false;
		boolean showImages = false;
		for(int i = 0; i < args.length; i++){
			try{
				port = Integer.parseInt(args[i]);
				if(port<0) port = -port;
			}catch(NumberFormatException e){
				if(args[i].equals("-d")) logging = true;
				else if(args[i].equals("-v")) showImages = true;
			}
		}
		// run executes on the main thread and serves the first client itself.
		new TasmanBarcodeReader(port, logging, showImages).run();
	}

	private TasmanBarcodeReader(int port, boolean logging, boolean showImages) {
		this.logging = logging;
		this.showImages = showImages;
		try {
			// If the port cannot be bound, the process exits with status 1.
			serverSocket = new ServerSocket(port);
			log("TasmanBarcodeReader started, listening on port: "+port);
		} catch (IOException e) {
			System.out.println("Failed to create ServerSocket: " + e.getMessage());
			System.exit(1);
		}
	}

	/** Method executed by each client(connection) thread */
	public void run() {
		Socket connectionSocket = null;
		BufferedOutputStream outToClient = null;
		InputStream inFromClient = null;
		boolean exit = false;

		BufferedImage image=null;
		GrayImage grayImage=null;
		Settings settings=null;
		BarCode barCodes[]=null;
		int length=-1;

		try {
			log("Waiting for a client to connect.");

			// Wait for client
			connectionSocket = serverSocket.accept();
			outToClient = new BufferedOutputStream(connectionSocket.getOutputStream());
			inFromClient = connectionSocket.getInputStream();

			log("A client has connected.");

			// Start another thread to wait for the next client
			new Thread(this).start();

			// Message loop
			int bufSize = 4096;
			byte buf[] = new byte[bufSize];

			int len;
			// Each read is taken as one whole command, so a client must send one command and wait
			// for its reply before sending the next.
			while((len=inFromClient.read(buf))!=-1){
				String msg = new String(buf, 0, len);
				log("Received from client: "+msg);

				//Decode message type and process message
				if(msg.equals("shutdown")){
					// Closing the server socket ends the pending accept in the next thread; exit
					// then makes this thread call System.exit after cleanup, which ends every
					// connection.
					serverSocket.close();
					exit = true;
					break; // exit loop to enable shut down code
				}
				else if(msg.equals("who are you")){
					outToClient.write("TasmanBarcodeReader".getBytes());
					outToClient.flush();
				}
				else if(msg.startsWith("imagefile,")){
					// Everything after the first comma is the path, so commas inside the path are
					// kept.
					String path = msg.substring(msg.indexOf(',')+1);
					log("Loading image from: "+path);
					Panel panel = new Panel();
					Image img = panel.getToolkit().getImage(path);
					MediaTracker m = new MediaTracker(panel);
					// waitForID blocks until the image has finished loading; any exception from
					// the wait or from building the GrayImage is answered with "??".
					m.addImage(img, 0); // enable automatic background loading of image
					try {
						m.waitForID (0);
						grayImage = new GrayImage(img);
						outToClient.write("ok".getBytes());
					} catch (Exception e) {
						System.out.println("Failed to load image: " + e.getMessage());
						outToClient.write("??".getBytes());
					}
					outToClient.flush();
				}
				else if(msg.startsWith("image,")){
					StringTokenizer token = new StringTokenizer(msg, ",");
					// Expected form is
					// image,width,height,stride,bitsPerPixel,blackIsZero,lsbFirst: seven tokens,
					// counting "image" itself. Extra tokens are ignored.
					if(token.countTokens()<7){
						log("Too few parameters in message: image.");
						outToClient.write("??".getBytes());
						outToClient.flush();
						continue;
					}
					String cmd = token.nextToken();
					int width=0,height=0,stride=0,bitsPerPixel=0, blackIsZero=0;
					boolean isReversed=false,polarityZeroIsBlack=false;
					try{
                        String numStr = token.nextToken();
						width = Integer.parseInt(numStr);
						numStr = token.nextToken();
						height = Integer.parseInt(numStr);
						numStr = token.nextToken();
						stride = Integer.parseInt(numStr);
						numStr = token.nextToken();
						bitsPerPixel = Integer.parseInt(numStr);
						numStr = token.nextToken();
						blackIsZero = Integer.parseInt(numStr);
						// A blackIsZero value of 0 sets polarityZeroIsBlack, which for 1-bit
						// images maps pixel value 0 to black. Any nonzero lsbFirst value makes
						// each incoming byte bit-reversed.
						polarityZeroIsBlack = blackIsZero == 0;
						numStr = token.nextToken();
						int leastSignificantBitFirst = Integer.parseInt(numStr);
						isReversed = leastSignificantBitFirst!=0;
					}catch(NumberFormatException e){
						log("Non-numeric parameter in message: image -> "+cmd);
						outToClient.write("??".getBytes());
						outToClient.flush();
						continue;
					}
					if(bitsPerPixel!=8 && bitsPerPixel!=1){
						log("Invalid number of bits per pixel (1 or 8): "+bitsPerPixel);
						outToClient.write("??".getBytes());
						outToClient.flush();
						continue;
					}
					// Minimum bytes per image row: one per pixel at 8 bits, or width rounded up to
					// whole bytes at 1 bit (width 10 gives 17/8 = 2). The products are computed as
					// long so that sizes past int range are rejected rather than wrapping; stride
					// 50000 with height 50000 is 2.5e9 and fails.
					long rowBytes = (bitsPerPixel==8) ? width : (width+7L)/8;
					if(width<=0 || height<=0 || stride<0
							|| rowBytes*height>Integer.MAX_VALUE
							|| (long)stride*height>Integer.MAX_VALUE){
						log("Invalid image dimensions: width="+width+" height="+height+" stride="+stride);
						outToClient.write("??".getBytes());
						outToClient.flush();
						continue;
					}
					// This first "ok" accepts the header; the client then sends stride*height raw
					// bytes and gets a second "ok" once the image is built.
					outToClient.write("ok".getBytes());
					outToClient.flush();
					if(bitsPerPixel==8){
						byte[] colorData = new byte[256];
						int val=0;
						// Identity gray palette: index n has gray level n in each of red, green
						// and blue.
						for(int i=0;i<256;i++) colorData[i] = (byte)val++;
						IndexColorModel cm= new IndexColorModel(8, 256, colorData, colorData, colorData);
						image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, cm);
					}else{
						byte[] colorData = new byte[2];
						// Two-entry palette whose order decides whether pixel value 0 or 1 is
						// black.
						if(polarityZeroIsBlack){
							colorData[0]=0; colorData[1]=(byte)0xFF;
						}else{
							colorData[1]=0; colorData[0]=(byte)0xFF;
						}
						IndexColorModel cm= new IndexColorModel(1, 2, colorData, colorData, colorData);
						image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, cm);
					}
					SampleModel sm = image.getSampleModel();
					// Row length in bytes of the BufferedImage's own buffer. TYPE_BYTE_INDEXED
					// uses a ComponentSampleModel subclass and TYPE_BYTE_BINARY a
					// MultiPixelPackedSampleModel, so one of the branches below sets it.
					int bufStride = 0;
					if(sm instanceof SinglePixelPackedSampleModel){
						bufStride = ((SinglePixelPackedSampleModel)sm).getScanlineStride();
					}else if(sm instanceof ComponentSampleModel){
						bufStride = ((ComponentSampleModel)sm).getScanlineStride();
					}else if(sm instanceof  MultiPixelPackedSampleModel){
						bufStride = ((MultiPixelPackedSampleModel)sm).getScanlineStride();
					}
					log("Received stride = "+stride+"   BufferedImage stride = "+bufStride);

					//Read image data from socket
					byte imageBuf[] = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

					// Total bytes the client sends for the pixels, including any per-row padding.
					int bytesToRead = stride * height;
					int bufLength=buf.length;
					int k=0; // x position in byte from client
					int i=0; // y position in stride from client
					// Each client row supplies bufStride bytes to the image, then stride-bufStride
					// padding bytes are skipped. Example: 1-bit width 10 gives bufStride 2, so
					// with stride 4 the loop copies 2 bytes and skips 2 per row.
					int skipByteCount=0;
					while(bytesToRead>0){
						// Reads are capped at the bytes still owed, so no bytes of the next
						// command are taken as pixel data.
						len = inFromClient.read(buf, 0, Math.min(bufLength, bytesToRead));
						// If the stream ends early, the rows not received stay zero, and the image
						// is still built and acknowledged.
						if(len==-1) break; // client closed the connection
						bytesToRead-=len;
						//Put client data in image buffer
						for(int j=0;j<len;j++){
							if(skipByteCount>0){
								skipByteCount--;
							}else{
								byte data = buf[j];
								if(isReversed){
									// Bit reversal: the byte is made unsigned (0..255), then each
									// pass takes its lowest bit into the result from the right.
									// 0x01 becomes 0x80 and 0x03 becomes 0xC0.
									int val = data;
									if(val<0) val+=256;
									data = 0;
									for(int bit=0;bit<8;bit++){
										data<<=1;
										if(val%2!=0) data++;
										val = val/2;
									}
								}
								// Writes column k of image row i.
								imageBuf[i*bufStride+k] = data;
								k++;
								if(k==bufStride){
									k=0;
									i++;
									if(stride>bufStride){
										skipByteCount = stride - bufStride;
									}
								}
							}
						}
					}
					log("Finished reading image data.");
					if(showImages) displayImage(image);

					grayImage = new GrayImage(image);
					outToClient.write("ok".getBytes());
					outToClient.flush();

				}
				else if(msg.startsWith("options,")){
					StringTokenizer token = new StringTokenizer(msg, ",");
					// Each options message replaces all earlier settings. readEast is cleared
					// here, so it is on only if a readeast token is present. Tokens are matched
					// case-insensitively, unknown tokens, including "options" itself, are ignored,
					// and "ok" is always replied.
					settings = new Settings();
					settings.readEast = false;
					while(token.hasMoreTokens()){
						String t = token.nextToken();
						if(t.toLowerCase().equals("code11")){
							settings.code11 = true;
						}
						else if(t.toLowerCase().equals("code128")){
							settings.fillDraw = true;
						}
						else if(t.toLowerCase().equals("code32")){
							settings.showOutline = true;
						}
						else if(t.toLowerCase().equals("code39")){
							settings.code39 = true;
						}
						else if(t.toLowerCase().equals("code93")){
							settings.code93 = true;
						}
						else if(t.toLowerCase().equals("codeaustraliapost")){
							settings.australiaPost = true;
						}
						else if(t.toLowerCase().equals("codecodabar")){
							settings.codabar = true;
						}
						else if(t.toLowerCase().equals("codedatamatrix")){
							settings.dataMatrix = true;
						}
						else if(t.toLowerCase().equals("code11")){
							settings.code11 = true;
						}
						else if(t.toLowerCase().equals("codeean13")){
							settings.ean13 = true;
						}
						else if(t.toLowerCase().equals("codeean8")){
							settings.ean8 = true;
						}
						else if(t.toLowerCase().equals("codei2of5")){
							settings.i2of5 = true;
						}
						else if(t.toLowerCase().equals("codeintelligentmail")){
							settings.intelligentMail = true;
						}
						else if(t.toLowerCase().equals("codeitf14")){
							settings.itf14 = true;
						}
						else if(t.toLowerCase().equals("codepatch")){
							settings.patch = true;
						}
						else if(t.toLowerCase().equals("codepdf417")){
							settings.pdf417 = true;
						}
						else if(t.toLowerCase().equals("codeplanet")){
							settings.planet = true;
						}
						else if(t.toLowerCase().equals("codepostnet")){
							settings.postnet = true;
						}
						else if(t.toLowerCase().equals("codeqr")){
							settings.qr = true;
						}
						else if(t.toLowerCase().equals("codemicroqr")){
							settings.microQr = true;
						}
						else if(t.toLowerCase().equals("coderm4scc")){
							settings.rm4scc = true;
						}
                        else if(t.toLowerCase().equals("coderss14")){
                            settings.rss14 = true;
                        }
                        else if(t.toLowerCase().equals("codersslimited")){
                            settings.rssLimited = true;
                        }
						else if(t.toLowerCase().equals("codetelepen")){
							settings.telepen = true;
						}
						else if(t.toLowerCase().equals("codeupca")){
							settings.upcA = true;
						}
						else if(t.toLowerCase().equals("codeupce")){
							settings.upcE = true;
						}
						else if(t.toLowerCase().equals("enforcechecksum")){
							settings.enforceChecksum = true;
						}
						else if(t.toLowerCase().equals("plus2")){
							settings.plus2 = true;
						}
						else if(t.toLowerCase().equals("plus5")){
							settings.plus5 = true;
						}
						else if(t.toLowerCase().equals("readeast")){
							settings.readEast = true;
						}
						else if(t.toLowerCase().equals("readnorth")){
							settings.readNorth = true;
						}
						else if(t.toLowerCase().equals("readsouth")){
							settings.readSouth = true;
						}
						else if(t.toLowerCase().equals("readwest")){
							settings.readWest = true;
						}
						else if(t.toLowerCase().startsWith("scaninterval=")){
							// A non-numeric value is logged and the field keeps its Settings
							// default.
							try{
								settings.lineWidth = Integer.parseInt(t.substring(t.indexOf('=')+1));
							}catch(NumberFormatException e){
								log("Invalid scanInterval parameter.");
							}
						}
						else if(t.toLowerCase().startsWith("scanbarstoread=")){
							try{
								settings.step = Integer.parseInt(t.substring(t.indexOf('=')+1));
							}catch(NumberFormatException e){
								log("Invalid scanBarsToRead parameter.");
							}
						}
						else if(t.toLowerCase().equals("x39")){
							// The Properties object is created on first use and shared by the x39
							// and xnochecksum tokens.
							if(settings.properties==null) settings.properties = new Properties();
							settings.properties.setProperty("code39NoGuard","true");
							settings.properties.setProperty("code39NoGuardFFNX","true");
						}
						else if(t.toLowerCase().equals("xnochecksum")){
							if(settings.properties==null) settings.properties = new Properties();
							settings.properties.setProperty("noChecksum","true");
						}
					}
					outToClient.write("ok".getBytes());
					outToClient.flush();
				}
				else if(msg.startsWith("read")){
					//Find bar codes and store in an array or send response code
					if(grayImage!=null && settings!=null){
						try{
							barCodes = grayImage.readBarCodes(settings);
							length = barCodes.length;
						}catch(IllegalArgumentException e){
							length=-1;
						}
						if(length>0){
							//Add any supplemental codes
							int supCnt=0;
							// Each supplemental code is inserted right after its main code, so the
							// main code at index idx has its supplemental at idx+1. Example:
							// results A (with supplemental S) and B become [A, S, B], length 3.
							for(int i=0;i<length;i++) if(barCodes[i].hasNext()) supCnt++;
							if(supCnt>0){
								int idx=0;
								BarCode newBarCodes[] = new BarCode[length+supCnt];
								for(int i=0;i<length;i++){
									newBarCodes[idx++] = barCodes[i];
									if(barCodes[i].hasNext()) newBarCodes[idx++] = barCodes[i].getNext();
								}
								barCodes = newBarCodes;
								length += supCnt;
							}
						}
						// The count goes out as two bytes; -1 is sent as 0xFF 0xFF.
						writeLength(length, outToClient);
						outToClient.flush();
					}else{
						log("No image or options received!");
						writeLength(-1, outToClient);
						outToClient.flush();
					}
				}
				else if(msg.startsWith("get")){
					// Get one of the bars in the array
					if(barCodes==null){
						log("No bars have been read!");
						outToClient.write("??".getBytes());
						outToClient.flush();
						continue;
					}else{
						// Check index is valid
						int idx=0;
						try{
							// The index follows the first comma. With no comma, indexOf gives -1,
							// the whole message is parsed, and the NumberFormatException leads to
							// "??". Out-of-range indexes are sent down the same path.
							idx = Integer.parseInt(msg.substring(msg.indexOf(',')+1));
							if(idx<0 || idx>=barCodes.length) throw new NumberFormatException("No barcode index or invalid index!");
						}catch(NumberFormatException e){
							log(e.getMessage());
							outToClient.write("??".getBytes());
							outToClient.flush();
							continue;
						}
						if(msg.startsWith("getString,")){
							String text = barCodes[idx].getText();
							writeString(text, outToClient);
						}
						else if(msg.startsWith("getSymbology,")){
							String symbol = barCodes[idx].getSymbologyName();
							writeString(symbol, outToClient);
						}
						else if(msg.startsWith("getReadDirection,")){
							String txt="";
							int rdir = barCodes[idx].getPosition();
							// Positions are mapped to compass names; any value not listed gives an
							// empty string.
							switch(rdir){
								case -1: txt = "Undefined"; break;
								case 90: txt = "East"; break;
								case 180: txt = "South"; break;
								case 270: txt = "West"; break;
								case 360: txt = "North"; break;
							}
							writeString(txt, outToClient);
						}
						else if(msg.startsWith("getRectangle,")){
							Rectangle r = barCodes[idx].getBoundingRect();
							String txt = ""+r.x+","+r.y+","+r.width+","+r.height;
							writeString(txt, outToClient);
						}
						else if(msg.startsWith("getStartEdge,")){
							Point[] p = barCodes[idx].getStartEdge();
							String txt = ""+p[0].x+","+p[0].y+","+p[1].x+","+p[1].y;
							writeString(txt, outToClient);
						}
						else if(msg.startsWith("getEndEdge,")){
							Point[] p = barCodes[idx].getEndEdge();
							String txt = ""+p[0].x+","+p[0].y+","+p[1].x+","+p[1].y;
							writeString(txt, outToClient);
						}
						else if(msg.startsWith("getCheckPos,")){
							int checkPos = barCodes[idx].getIndex();
							writeString(""+checkPos, outToClient);
						}
						else if(msg.startsWith("getSupplemental,")){
							// Uses the layout built in "read", where a supplemental directly
							// follows its main code.
							int supInd = barCodes[idx].hasNext()?idx+1:-1;
							writeString(""+supInd, outToClient);
						}
					}
				}
				else{
					log("Message not in protocol!");
					outToClient.write("??".getBytes());
					outToClient.flush();
				}
			}

			// Shut down code
			if(outToClient!=null) outToClient.close();
			if(inFromClient!=null) inFromClient.close();
			if(connectionSocket!=null) connectionSocket.close();
		} catch (IOException e) {
			log("IOException: "+e.getMessage());
		} finally {
			// Closing the socket also closes its streams when the loop ended on an exception
			try {
				// Closes the socket even when an IOException ended the loop; a second close after
				// the normal shutdown has no effect.
				if(connectionSocket!=null) connectionSocket.close();
			} catch (IOException e) {
				log("IOException: "+e.getMessage());
			}
		}
		log("Client thread finishing.");
		// System.exit ends the whole JVM, including every other connection thread.
		if(exit) System.exit(0);
	}

	/**
	 * Sends the character count as a two-byte length, then each character as one byte.
	 * OutputStream.write keeps only the low 8 bits, so characters above 255 are truncated.
	 */
	private void writeString(String str, OutputStream out) throws IOException {
		writeLength(str.length(), out);
		out.flush();
		for(int i=0;i<str.length();i++) out.write(str.charAt(i));
		out.flush();
	}

	/**
	 * Little-endian 16-bit length: 300 is sent as 0x2C then 0x01. Only the low 16 bits of len are
	 * sent.
	 */
	private void writeLength(int len, OutputStream out) throws IOException {
		out.write(len & 0xFF);
		out.write((len >> 8) & 0xFF);
	}

	private void log(String s) {
		if(logging) System.out.println(s);
	}

	private void displayImage(final BufferedImage image) {
		// The dialog is non-modal, so the connection keeps processing commands while the image is
		// shown.
		JDialog dialog = new JDialog((Frame) null, "BarServer received image", false);
		dialog.setResizable(false);
		Container content = dialog.getContentPane();
		content.setLayout(new GridLayout(0, 1));
		// The canvas reports the image's size as its preferred size, so pack fits the dialog to
		// the image.
		Canvas canvas = new Canvas() {
			public void paint(Graphics g) {
				g.drawImage(image, 0, 0, this);
			}

			public Dimension getPreferredSize() {
				return new Dimension(image.getWidth(), image.getHeight());
		    }
		};
		content.add(canvas);
		dialog.pack();
		dialog.setLocation(100,100);
		dialog.setVisible(true);
	}

}
