/*
 * Frames, sends and receives IEC 61107-style messages over one output and one input stream, and
 * checks each frame with a block check character (BCC). Write methods build SOH/STX/ETX frames and
 * call startTransaction, which can hold back a send until a set gap has passed since the last
 * completed read. readLine and readACK call endTransaction to record when that read ended. Every
 * wait polls InputStream.available in steps of waitTightSafe ms up to timeout, and adds its time
 * and count to the totals that printStats reports. Static helpers turn a received frame into
 * IECData, check that its lines have matching shapes, and build a frame from strings. The BCC and
 * CR/LF settings must be set before the frames they apply to are written or read.
 */
package SDG;

import SDG.MDAS.data.IECData;
import SDG.MDAS.data.IECDataLine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import obrato.util.HexSpanner;


/**
 * Each instance owns one stream pair, its framing settings and its wait statistics, all held in
 * plain mutable fields.
 */
public class IEC61107 {
	
		/**
		 * ASCII control codes used as frame delimiters (SOH, STX, ETX, EOT) and as one-byte
		 * replies (ACK, NAK).
		 */
		public static final int SOH = 0x01;
		public static final int STX = 0x02;
		public static final int ETX = 0x03;
		public static final int EOT = 0x04;
		public static final int ACK = 0x06;
		public static final int DLE = 0x10;
		public static final int CR  = 0x0D;
		public static final int LF  = 0x0A;
		public static final int XON = 0x11;
		public static final int XOFF = 0x13;
		public static final int NAK = 0x15;
		public static final int CAN = 0x18;
		public static final int ESC = 0x1B;

		/**
		 * BA_LINE is the pair that writeLine appends and readCRLF expects, and BA_ETX is the
		 * terminator set that readLineETX_BCC uses.
		 */
		public static final byte BA_LINE[] = {(byte)CR, (byte)LF};
		public static final byte BA_ETX[] = {(byte)ETX};

		/**
		 * Levels add up: a message of level L prints when debugLevel >= L, so RAW_DATA output also
		 * includes INFO output.
		 */
		public static final int DEBUG_LEV_OFF  = 0;
		public static final int DEBUG_LEV_INFO  = 1;
		public static final int DEBUG_LEV_RAW_DATA = 2;
		public static final int DEBUG_LEV_STATS = 3;

		/**
		 * Command codes that writeCommand places right after SOH. The arrays are final but their
		 * contents can change, and changing them would alter every later frame.
		 */
		public static final byte IEC_DATA_READOUT[] = new byte[] {0x52};
		public static final byte IEC_READ[] = new byte[] {0x52, 0x31};
		public static final byte IEC_WRITE[] = new byte[] {0x57, 0x31};
		public static final byte IEC_FORMATTED_READ[] = new byte[] {0x52, 0x32};
		public static final byte IEC_FORMATTED_WRITE[] = new byte[] {0x57, 0x32};
		public static final byte IEC_EXECUTE[] = new byte[] {0x45, 0x32};
		public static final byte IEC_BLOCK_READ[] = new byte[] {0x52, 0x33};
		public static final byte IEC_BLOCK_WRITE[] = new byte[] {0x57, 0x33};
		public static final byte IEC_FORMATTED_BLOCK_READ[] = new byte[] {0x52, 0x34};
		public static final byte IEC_FORMATTED_BLOCK_WRITE[] = new byte[] {0x57, 0x34};
		public static final byte IEC_SIGN_OFF[] = new byte[] {0x42, 0x30};
		public static final byte VDEW_READ[] = new byte[] {0x52, 0x35};
		public static final byte VDEW_WRITE[] = new byte[] {0x57, 0x35};
		public static final byte VDEW_BLOCK_READ[] = new byte[] {0x52, 0x36};
		public static final byte VDEW_BLOCK_WRITE[] = new byte[] {0x57, 0x36};

		/**
		 * Password command codes, sent as cmd with the password bytes passed as func.
		 */
		public static final byte PASSWORD0[] = new byte[] {0x50, 0x30};
		public static final byte PASSWORD1[] = new byte[] {0x50, 0x31};
		public static final byte PASSWORD2[] = new byte[] {0x50, 0x32};

	
		/**
		 * Selectors read by calcBCC: XOR_8N1 keeps all 8 bits, while both 7E1 variants mask each
		 * byte and the result to 7 bits.
		 */
		public static final int BCC_XOR_8N1 = 0;
		public static final int BCC_ADD_7E1 = 1;
		public static final int BCC_XOR_7E1 = 2;
		
		
		/**
		 * startBCC is the accumulator's first value, and bccStartPos is the first index the BCC
		 * covers; the default 1 skips the leading SOH or STX.
		 */
		private int startBCC;
		private int bccStartPos;
		private int bccMethod;

		private OutputStream os;
		private InputStream is;
		/**
		 * timeout is the polling budget in ms for one wait, and maxTransactionTime caps readLine
		 * and flushInput while data keeps arriving.
		 */
		private long timeout;
		private long maxTransactionTime;
		/**
		 * A value of -1 turns spacing off, and lastTransactionTime stays -1 until a read ends with
		 * spacing on.
		 */
		private long minInterTransactionTime;
		private long lastTransactionTime;
		/**
		 * Sleep step in ms for every polling loop, and the settle interval that waitForComm uses.
		 */
		private int waitTightSafe;
		private int debugLevel;
		private int tries;
		private boolean extraCRLF;
		private boolean fixCRLF;
		private boolean failOnNAK;
		/**
		 * Result of the latest readLine, kept even when that read ended in an exception.
		 */
		private byte lastLineBuf[];
		/**
		 * Timer and wait statistics: each wait adds to the totals and to either the success or the
		 * failed bucket.
		 */
		private long startTime;
		private long stopTime;
		private long waitTime;
		private int waitCount;
		private long waitSuccessTime;
		private int waitSuccessCount;
		private long waitFailedTime;
		private int waitFailedCount;
		private String currentStage;
		/**
		 * Public copies of the last line read and of the last BCC byte that readLineBCC received.
		 */
		public byte[] prevBuf;
		public int prevReadBCC;
		
		/**
		 * When set, these bytes go ahead of the received bytes in each readLine result.
		 */
		public byte[] startWith = null;
		
		
		/**
		 * Defaults: 8000 ms wait timeout, 120000 ms transaction limit, 3 tries, raw-data debug
		 * output.
		 */
		public IEC61107(OutputStream os, InputStream is) {
				constructor(os, is, 8000, 120000, 3, DEBUG_LEV_RAW_DATA);
		}
		
		public IEC61107(OutputStream os, InputStream is, long timeout, long maxTransactionTime, int tries, int debugLevel) {
				constructor(os, is, timeout, maxTransactionTime, tries, debugLevel);
		}


		/**
		 * Shared body of both constructors: it stores the arguments, resets settings and
		 * statistics, and starts the total timer; stopTime of -1 lets printStats stop the timer
		 * itself.
		 */
		private void constructor(OutputStream os, InputStream is, long timeout, long maxTransactionTime, int tries, int debugLevel) {
				this.os = os;
				this.is = is;
				this.timeout = timeout;
				this.maxTransactionTime = maxTransactionTime;
				this.tries = tries;
				this.debugLevel = debugLevel;
				
				minInterTransactionTime = -1;
				lastTransactionTime = -1;
				
				waitTightSafe = 100;
				startBCC = 0;
				bccStartPos = 1;
				bccMethod = BCC_XOR_8N1;
				extraCRLF = false;
				fixCRLF = false;
				failOnNAK = false;
				currentStage = null;
							
				waitTime = 0;
				waitCount = 0;
				waitSuccessTime = 0;
				waitSuccessCount = 0;
				waitFailedTime = 0;
				waitFailedCount = 0;
				startTimer();
				stopTime = -1;
		}

		public void printSetup() {
				System.out.println("timeout:" + timeout);
				System.out.println("waitTightSafe:" + waitTightSafe);
				System.out.println("startBCC:" + startBCC);
				System.out.println("bccStartPos:" + bccStartPos);
				System.out.println("tries:" + tries);
				System.out.println("debugLevel:" + debugLevel);
				System.out.println("bccMethod:" + bccMethod);
				System.out.println("extraCRLF:" + extraCRLF);
				System.out.println("fixCRLF:" + fixCRLF);
				System.out.println("currentStage:" + currentStage);
		}
		
		/**
		 * Returns the stream it replaces, so the caller can restore it or close it.
		 */
		public OutputStream setOutputStream(OutputStream os) {
				OutputStream out = this.os;
				this.os = os;
				return out;
		}

		public InputStream setInputStream(InputStream is) {
				InputStream in = this.is;
				this.is = is;
				return in;
		}

		public OutputStream getOutputStream() {
				return os;
		}

		public InputStream getInputStream() {
				return is;
		}

		public int getStartBCC() {
				return startBCC;
		}

		public void setStartBCC(int startBCC) {
				this.startBCC = startBCC;
		}
		
		public void setBCCStartPos(int bccStartPos) {
				this.bccStartPos = bccStartPos;
		}

		public void setDebugLevel(int debugLevel) {
				this.debugLevel = debugLevel;
		}

		public void setBCCMethod(int bccMethod) {
				this.bccMethod = bccMethod;
		}

		public void setExtraCRLF(boolean extraCRLF) {
				this.extraCRLF = extraCRLF;
		}

		/**
		 * Sets the same flag as doFixCRLF; readLineBCC reads it.
		 */
		public void setExtraLFifBCCisCR(boolean fixCRLF) {
				this.fixCRLF = fixCRLF;
		}
		
		public void doFixCRLF(boolean fixCRLF) {
				this.fixCRLF = fixCRLF;
		}

		public void setFailOnNAK(boolean failOnNAK) {
				this.failOnNAK = failOnNAK;
		}

		
		
		
		
		public void setStage(String stage) {
				currentStage = stage;
		}
		
		/**
		 * Example: label "Timeout" with stage "login" gives "Timeout [Stage:login]"; with no stage
		 * the label comes back unchanged.
		 */
		protected String withStage(String label) {
				return (currentStage == null) ? label : (label + " [Stage:" + currentStage + "]");
		}


		public void setTimeout(long timeout) {
				this.timeout = timeout;
		}

		public void setMinInterTransactionTime(long minInterTransactionTime) {
				this.minInterTransactionTime = minInterTransactionTime;
		}
		
		public byte[] getLastLineBuf() {
				return lastLineBuf;
		}
		
		public void startTimer() {
				startTime = System.currentTimeMillis();
		}
		
		public void stopTimer() {
				stopTime = System.currentTimeMillis();
		}
		
		
		/**
		 * XORs or adds bytes from startPos up to stopPos (exclusive). Example, XOR_8N1 from 0 over
		 * 0x31,0x32 gives 0x03; ADD_7E1 over 0x7F,0x02 gives 0x81 & 0x7F = 0x01. If bccMethod
		 * matches no case, initialBCC comes back unchanged.
		 */
		public int calcBCC(byte[] ba, int initialBCC, int startPos, int stopPos) {
				int bcc = initialBCC;
				switch (bccMethod) {
					case BCC_ADD_7E1: {
						for (int i = startPos; i < stopPos; ++i) {
								int v = ba[i] & 0x7F;
								bcc = bcc + v;
						}
						bcc = bcc & 0x7F;
						break;
					}
					case BCC_XOR_7E1: {
						for (int i = startPos; i < stopPos; ++i) {
								int v = ba[i] & 0x7F;
								bcc = bcc ^ v;
						}
						bcc = bcc & 0x7F;
						break;
					}

					case BCC_XOR_8N1: {
						for (int i = startPos; i < stopPos; ++i) {
								// Bytes are sign-extended here, but the final & 0xFF removes the
								// upper bits.
								bcc = bcc ^ ba[i];
						}
						bcc = bcc & 0xFF;
							break;
					}
				}
				return bcc;
		}

		/**
		 * Same as the XOR_8N1 case but independent of instance settings, so the static
		 * writeCommandA can use it.
		 */
		private static int calcBCCA(byte[] ba, int initialBCC, int startPos, int stopPos) {
				int bcc = initialBCC;
				for (int i = startPos; i < stopPos; ++i) {
						bcc = bcc ^ ba[i];
				}
				bcc = bcc & 0xFF;
				return bcc;
		}

		
		
		/**
		 * Records the time only when spacing is on, so startTransaction stays a no-op otherwise.
		 */
		protected void endTransaction() {
				if (minInterTransactionTime == -1) {
						return;
				}
				lastTransactionTime = System.currentTimeMillis();
		}
		
		/**
		 * Example: minimum 500 ms, last read ended 200 ms ago, so it sleeps 300 ms. An interrupt
		 * ends the sleep early, restores the flag and lets the send go ahead.
		 */
		protected void startTransaction() {
				if ((minInterTransactionTime == -1) || (lastTransactionTime == -1)) {
						return;
				}
				long currentTime = System.currentTimeMillis();
				long sleepTime = minInterTransactionTime - (currentTime - lastTransactionTime);
				if (sleepTime > 0) {
						try {
								Thread.sleep(sleepTime);
						}
						catch (InterruptedException ie) {
								Thread.currentThread().interrupt();
						}
				}
		}
		

		
		
		
		
		
		
		
		
		

		/**
		 * Overloads default eot and withEmptyFunc to false.
		 */
		public void writeCommand(byte[] cmd, byte[] iecIdentifier, byte[] func) throws Exception {
				writeCommand(cmd, iecIdentifier, func, false);
		}

		public void writeCommand(byte[] cmd, byte[] iecIdentifier, byte[] func, boolean eot) throws Exception {
				writeCommand(cmd, iecIdentifier, func, eot, false);
		}

		/**
		 * Frame layout: SOH cmd, then STX id ( func ), then ETX or EOT, BCC and optional CR LF.
		 * Length example: a 2-byte cmd, no id and a 3-byte func give 3 + 6 + 2 = 11 bytes.
		 * withEmptyFunc sends STX and "()" even when func is null.
		 */
		public void writeCommand(byte[] cmd, byte[] iecIdentifier, byte[] func, boolean eot, boolean withEmptyFunc) throws Exception {
				startTransaction();
				int len = 0;
				if (cmd != null) {
						len += 1 + cmd.length;
				}
				if (func != null || withEmptyFunc) {
						len += func == null ? 0 : func.length;
						len += iecIdentifier == null ? 0 : iecIdentifier.length;
						// One byte each for STX, '(' and ')'.
						len += (3);
				}
				// Terminator and BCC byte.
				len += 2;
				len += extraCRLF ? 2 : 0;
				byte[] b = new byte[len];
				int idx = 0;

				if (cmd != null) {
						b[idx++] = (byte)SOH;
						System.arraycopy(cmd, 0, b, idx, cmd.length);
						idx += cmd.length;
				}

				if (func != null || withEmptyFunc) {
						b[idx++] = (byte)STX;
						if (iecIdentifier != null) {
								System.arraycopy(iecIdentifier, 0, b, idx, iecIdentifier.length);
								idx += iecIdentifier.length;
						}
						b[idx++] = (byte)'(';
						if (func != null) {
								System.arraycopy(func, 0, b, idx, func.length);
								idx += func.length;
						}
						b[idx++] = (byte)')';
				}

				if (eot) {
						b[idx++] = (byte)EOT;
				}
				else {
						b[idx++] = (byte)ETX;
				}
				// The BCC covers bccStartPos through the terminator, and excludes itself and the
				// trailing CR LF.
				int bcc = calcBCC(b, startBCC, bccStartPos, idx);
				b[idx++] = (byte)bcc;
				if (extraCRLF) {
						b[idx++] = BA_LINE[0];
						b[idx++] = BA_LINE[1];
				}
				// Not flushed here; flushOutput does that separately.
				os.write(b);
				debugln(DEBUG_LEV_RAW_DATA, "tx:" + HexSpanner.bytes2Debug(b));
		}





		// Builds a command frame with a plain XOR BCC and only prints it; nothing is sent.
		public static void writeCommandA(byte[] cmd, byte[] iecIdentifier, byte[] func, boolean eot) throws Exception {
				int len = 0;
				if (cmd != null) {
						len += 1 + cmd.length;
				}
				if (func != null) {	
						len += func == null ? 0 : func.length;
						len += iecIdentifier == null ? 0 : iecIdentifier.length;
						len += (3);
				}
				len += 2;
				len += 0;
				byte[] b = new byte[len];
				int idx = 0;

				if (cmd != null) {
						b[idx++] = (byte)SOH;
						System.arraycopy(cmd, 0, b, idx, cmd.length);
						idx += cmd.length;
				}

				if (func != null) {	
						b[idx++] = (byte)STX;
						if (iecIdentifier != null) {
								System.arraycopy(iecIdentifier, 0, b, idx, iecIdentifier.length);
								idx += iecIdentifier.length;
						}
						b[idx++] = (byte)'(';
						if (func != null) {
								System.arraycopy(func, 0, b, idx, func.length);
								idx += func.length;
						}
						b[idx++] = (byte)')';
				}

				if (eot) {
						b[idx++] = (byte)EOT;
				}
				else {
						b[idx++] = (byte)ETX;
				}
				// Passing SOH as startPos uses its value 1, so the check starts after the first
				// byte, as with the default bccStartPos.
				int bcc = calcBCCA(b, 0, SOH, idx);
				b[idx++] = (byte)bcc;

				System.out.println("tx:" + HexSpanner.bytes2Debug(b));
		}
		
		/**
		 * Unlike writeCommand, it writes STX only for a non-null id and parentheses only for a
		 * non-null func, so a func with no id follows the command directly as "(func)" with no
		 * STX.
		 */
		public void writeCommand2(byte[] cmd, byte[] iecIdentifier, byte[] func, boolean eot) throws Exception {
				startTransaction();
				int len = 0;
				if (cmd != null) {
						len += 1 + cmd.length;
				}
				if (iecIdentifier != null) {
						len += iecIdentifier == null ? 0 : iecIdentifier.length;
						len += 1;
				}
				if (func != null) {
						len += func == null ? 0 : func.length;
						len += 2;
				}
				len += 2;
				len += extraCRLF ? 2 : 0;
				byte[] b = new byte[len];
				int idx = 0;

				if (cmd != null) {
						b[idx++] = (byte)SOH;
						System.arraycopy(cmd, 0, b, idx, cmd.length);
						idx += cmd.length;
				}

				if (iecIdentifier != null) {
						b[idx++] = (byte)STX;
						System.arraycopy(iecIdentifier, 0, b, idx, iecIdentifier.length);
						idx += iecIdentifier.length;
				}
				if (func != null) {
						b[idx++] = (byte)'(';
						System.arraycopy(func, 0, b, idx, func.length);
						idx += func.length;
						b[idx++] = (byte)')';
				}


				if (eot) {
						b[idx++] = (byte)EOT;
				}
				else {
						b[idx++] = (byte)ETX;
				}
				int bcc = calcBCC(b, startBCC, bccStartPos, idx);
				b[idx++] = (byte)bcc;
				if (extraCRLF) {
						b[idx++] = BA_LINE[0];
						b[idx++] = BA_LINE[1];
				}
				os.write(b);
				debugln(DEBUG_LEV_RAW_DATA, "tx:" + HexSpanner.bytes2Debug(b));
		}

	  /**
	   * Prints, and does not send, a PASSWORD2 frame built around a fixed func string.
	   */
	  public static void main(String[] args) throws Exception {
				byte[] ba = "53EDE496F1DB5EA8".getBytes();
				writeCommandA(PASSWORD2, null, ba, false);


		}




		public void writeCommandAR(byte[] cmd, byte[] iecIdentifier, byte[] func) throws Exception {
				writeCommandAR(cmd, iecIdentifier, func, false);
		}

		/**
		 * Retries the whole write until at least one reply byte arrives, up to tries attempts.
		 * Only TimeoutException leads to a retry, and the last one is rethrown. If tries is 0 or
		 * less, nothing is written.
		 */
		public void writeCommandAR(byte[] cmd, byte[] iecIdentifier, byte[] func, boolean withEmptyFunc) throws Exception {
				for (int i = 1; i <= tries; ++i) {
						try {
								writeCommand(cmd, iecIdentifier, func, false, withEmptyFunc);
								waitForCommQuick("Timeout while waiting for input after writeCommand");
								break;
						}
						catch (TimeoutException te) {
								if (i == tries) {
										throw te;
								}
						}
				}
		}

		/**
		 * Appends CR LF; a null buf sends just CR LF.
		 */
		public void writeLine(byte[] buf) throws Exception {
				startTransaction();
				byte[] bas;
				if (buf != null) {
						bas = new byte[buf.length + BA_LINE.length];
						System.arraycopy(buf, 0, bas, 0, buf.length);
						System.arraycopy(BA_LINE, 0, bas, buf.length, BA_LINE.length);
				}
				else {
						bas = BA_LINE;
				}
				os.write(bas);
				if (debugLevel >= DEBUG_LEV_RAW_DATA) {
						System.out.println("tx:" + HexSpanner.bytes2Debug(bas));
				}
		}

		/**
		 * Same retry rule as writeCommandAR, applied to writeLine.
		 */
		public void writeLineAR(byte[] buf) throws Exception {
				for (int i = 1; i <= tries; ++i) {
						try {
								writeLine(buf);
								waitForCommQuick("Timeout while waiting for input after writeLine");
								break;
						}
						catch (TimeoutException te) {
								if (i == tries) {
										throw te;
								}
						}
				}
		}





		/**
		 * A single bare byte with no frame or BCC.
		 */
		public void writeACK() throws Exception {
				startTransaction();
				os.write(ACK);
				debugln(DEBUG_LEV_RAW_DATA, "tx:<06>");
		}

		public void writeNAK() throws Exception {
				startTransaction();
				os.write(NAK);
				debugln(DEBUG_LEV_RAW_DATA, "tx:<15>");
		}





		


		/**
		 * Parses a frame without its BCC, ending in ETX or EOT, into IECData, and changes the
		 * array passed in: EOT becomes ETX and then the final byte becomes CR. Example: STX
		 * "A(1)(2)" ETX gives one line with func "A" and params "1" and "2".
		 */
		public static IECData toCommand2(byte[] b) throws Exception {
				// Saved before the last byte is overwritten, so the caller can still tell ETX from
				// EOT.
				byte endByte = b[b.length - 1];
				if (endByte == EOT) {
						b[b.length - 1] = ETX;
				}
				if (b[b.length - 1] != ETX) {
						throw new Exception("ETX or EOT expected at end of data");
				}
				
				IECData ret = new IECData();

				ret.endByte = endByte;
				
				int idx = 0;
				int jdx = 0;
				// The command is every byte between SOH and the first STX.
				if (b[idx] == SOH) {
						idx++;
						while (b[idx] != STX) {
								idx++;
						}
						ret.cmd = new byte[idx - 1];
						System.arraycopy(b, 1, ret.cmd, 0, ret.cmd.length);
				}
				else {
						ret.cmd = null;
				}
				
				if (b[idx] != STX) {
						throw new Exception("<STX> expected");
				}
				idx++;
		
				jdx = idx;
				// Starts at 1 because the last line ends at the terminator, not at a CR.
				int lineCnt = 1;
				while (b[jdx] != ETX) {
						if (b[jdx] == CR) {
								lineCnt++;
						}
						jdx++;
				}
		
				// the terminator becomes a CR so the last line ends like all others
				b[b.length - 1] = CR;

				ret.lines = new IECDataLine[lineCnt];
				
				for (int i = 0; i < lineCnt; ++i) {
						IECDataLine dataLine = new IECDataLine();
				
						int st = idx;
						// The func is the bytes before the first '(' or CR; if there are none, it
						// is null.
						while ((b[idx] != '(') && (b[idx] != CR)) {
								idx++;
						}
						if (idx > st) {
								dataLine.func = new byte[idx - st];
								System.arraycopy(b, st, dataLine.func, 0, dataLine.func.length);
						}
						else {
								dataLine.func = null;
						}
						
						jdx = idx;
						int paramCnt = 0;
						// Counts '(' up to the CR so the params array can be sized before copying.
						while (b[jdx] != CR) {
								if (b[jdx] == '(') {
										paramCnt++;
								}
								jdx++;
						}
				
						dataLine.params = new byte[paramCnt][];
						
						for (int j = 0; j < paramCnt; ++j) {
								if (b[idx] != '(') {
										throw new Exception("'(' expected");
								}
								idx++;
								st = idx;
								while (b[idx] != ')') {
										idx++;
								}
								dataLine.params[j] = new byte[idx - st];
								System.arraycopy(b, st, dataLine.params[j], 0, dataLine.params[j].length);
								idx++;
						}

						if (b[idx] != CR) {
								throw new Exception("<CR> expected");
						}
						// Skips the CR and the byte after it, assumed to be LF.
						idx = idx + 2;
						ret.lines[i] = dataLine;
				}	
				return ret;
		}
		

		
		/**
		 * Groups lines whose func and param bytes add up to a nonzero total. The first line with
		 * each total is the reference, and a later line with the same total must match its param
		 * lengths one by one. Example with max 1: "(12)(3)" sets total 3, "(45)(6)" matches, and
		 * "(7)(89)" has total 3 with a different first length, so it throws.
		 */
		public static void checkData(IECData data, int maxNumDifferentLines) throws Exception {
				int num = data.lines.length;
				int[][] arr = new int[maxNumDifferentLines][2];
				int c = 0;
				for (int i = 0; i < num; ++i) {
						IECDataLine dataLine = data.lines[i];
					
						int totParamLen = 0;
						if (dataLine.func != null) {
								totParamLen += dataLine.func.length;
						}

						for (int j = 0; j < dataLine.params.length; ++j) {
								totParamLen += dataLine.params[j].length;
						}

						// Lines with total length 0 are not checked and do not count as a distinct
						// shape.
						if (totParamLen != 0) {
								boolean match = false;
								for (int k = 0; k < c; ++k) {
										if (totParamLen == arr[k][0]) {
												IECDataLine cmp = data.lines[arr[k][1]];
												for (int j = 0; j < dataLine.params.length; ++j) {
														if (j >= cmp.params.length || cmp.params[j].length != dataLine.params[j].length) {
																throw new Exception("Param length not equal to first line");
														}
												}
												match = true;
												break;
										}
								}
								if (!match) {
										// More distinct totals than maxNumDifferentLines is an
										// error.
										if (c < maxNumDifferentLines) {
												arr[c][0] = totParamLen;
												arr[c][1] = i;
										}
										else {
												throw new Exception("More different-length lines than permitted");
										}
										c++;
								}
						}
				}
		}

		/**
		 * Splits a frame into ret[0] command, ret[1] identifier and ret[2] parenthesised data. Any
		 * part that is absent stays null. ETX bytes are skipped, and any other byte found between
		 * parts throws.
		 */
		public byte[][] toCommand(byte[] toCmd) throws Exception {
				byte[][] ret = new byte[3][];
				ret[0] = null;
				ret[1] = null;
				ret[2] = null;
				
				int idx = 0;
				while (idx < toCmd.length) {
						if (toCmd[idx] == SOH) {
								// The command is one byte if STX follows it, otherwise two.
								// Example: SOH "AB" STX "(x)" ETX gives "AB", null and "x".
								if (toCmd[idx+2] == STX) {
										ret[0] = new byte[] { toCmd[idx+1] }; 
										idx += 1 + ret[0].length;
								}
								else {
										ret[0] = new byte[] { toCmd[idx+1], toCmd[idx+2] }; 
										idx += 1 + ret[0].length;
								}
						}
						else if (toCmd[idx] == STX) {
								int jdx = idx + 1;
								while ((jdx < toCmd.length) && (toCmd[jdx] != '(')) {
										jdx++;
								}
								int len = jdx - idx - 1;
								if (len > 0) {
										ret[1] = new byte[len];
										System.arraycopy(toCmd, idx+1, ret[1], 0, ret[1].length);
								}
								else {
										ret[1] = null;
								}
								
								int kdx = jdx + 1;
								while ((kdx < toCmd.length) && (toCmd[kdx] != ')')) {
										kdx++;
								}
								len = kdx - jdx - 1;
								// An empty "()" yields a zero-length array, not null.
								ret[2] = new byte[len];
								System.arraycopy(toCmd, jdx + 1, ret[2], 0, ret[2].length);
								idx = kdx + 1;
						}
						else if (toCmd[idx] == ETX) {
								idx++;
						}
						else {
								throw new Exception(withStage("Unable to decrypt line"));
						}
				}
				return ret;
		}
		
		
		
		
		
		/**
		 * Polls every waitTightSafe ms until len bytes are available or the timeout budget runs
		 * out, then returns quietly; callers check the count themselves. Example: 8000/100 allows
		 * at most 80 checks.
		 */
		public void waitForCommQuicker(int len) throws Exception {
				long to = timeout;
				while (to > 0) {
						if (is.available() >= len) {
								return;
						}
						Thread.sleep(waitTightSafe);
						to -= waitTightSafe;
				}
		}

		public void waitForCommQuick(String err) throws Exception {
				waitForCommQuick(err, 1);
		}

		/**
		 * Adds the elapsed time to the totals and to the success or failed bucket, and throws
		 * TimeoutException, with the stage, when fewer than len bytes are available.
		 */
		public void waitForCommQuick(String err, int len) throws Exception {
				long st = System.currentTimeMillis();
				waitForCommQuicker(len);
				long ed = System.currentTimeMillis();
				waitTime += ed - st;
				waitCount++;
				if (is.available() < len) {
						waitFailedTime += ed - st;
						waitFailedCount++;
						throw new TimeoutException(withStage(err));
				}
				else {
						waitSuccessTime += ed - st;
						waitSuccessCount++;
				}
		}
		
		
		// Waits for input, then until the number of available bytes stops growing.
		public void waitForComm(String err, int len) throws Exception {
				waitForCommQuick(err, len);
				// Sleeps one step at a time and ends only after a step in which no new bytes
				// arrived.
				int l;
				do {
						l = is.available();
						Thread.sleep(waitTightSafe);
				} while (l != is.available());
		}

		
		
		
		
		
		/**
		 * Convenience overload for a single terminator byte.
		 */
		public byte[] readLine(byte term) throws Exception {
				return readLine(new byte[] { term });
		}

		// Reads up to and including the first terminator byte.
		public byte[] readLine(byte[] term) throws Exception {
				// Collects bytes in a 256-byte chunk and moves each full chunk to baos. The
				// maxTransactionTime check runs only when a chunk fills, so it limits long noisy
				// input, not short lines.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] b = new byte[256];
				int jj = 0;
				if (startWith != null) { 
					System.arraycopy(startWith, 0, b, 0, startWith.length);
					jj = startWith.length;
				}
				try {
					debug(DEBUG_LEV_RAW_DATA, "rx:");
					long to = maxTransactionTime + System.currentTimeMillis();
					readLoop:
					for (;;) {
							// Waits only when no byte is ready, so each byte read can use up to
							// one full timeout.
							if (is.available() == 0)  {
									waitForCommQuick("Timeout while waiting for ETX");
							}
					
							byte bb = (byte)is.read();
							b[jj++] = bb;
							
							// Checked before the NAK check, so a NAK listed as a terminator ends
							// the line normally.
							for (int i = 0; i < term.length; ++i) {
									if (term[i] == bb) {
											break readLoop;
									}
							}
							if (failOnNAK && (bb == NAK)) {
									throw new Exception(withStage("NAK received while reading line"));
							}
							if (jj == 256) {
									if (System.currentTimeMillis() > to) {
											throw new Exception(withStage("Maximum transaction time limit exceeded. (Too much noise.)"));
									}
									debug(DEBUG_LEV_RAW_DATA, b, 0, jj);
									baos.write(b);
									jj = 0;
							}
					}
				}
				finally {
					debug(DEBUG_LEV_RAW_DATA, b, 0, jj);
					baos.write(b, 0, jj);
					debugln(DEBUG_LEV_RAW_DATA);
					endTransaction();
					lastLineBuf = baos.toByteArray();
					prevBuf = lastLineBuf;
				}
				return lastLineBuf;
		}

		public byte[] readLineETX_BCC() throws Exception {
				return readLineBCC(BA_ETX);
		}

		/**
		 * Reads through the terminator, then one BCC byte, and compares it with the BCC computed
		 * from bccStartPos to the end of the line, terminator included.
		 */
		public byte[] readLineBCC(byte[] term) throws Exception {
				byte[] b = readLine(term);
				if (is.available() == 0)  {
					waitForCommQuick("Connection timed out while waiting for BCC", 1);			
				}
				int readBCC = is.read();
				int gotBCC = calcBCC(b, startBCC, bccStartPos, b.length);
				debugln(DEBUG_LEV_RAW_DATA, "rx(BCC):" + readBCC);
				prevReadBCC = readBCC;
				// With fixCRLF on, a BCC of CR followed by LF, or of LF followed by CR, is
				// accepted as is. If no byte follows, the code only prints a note and falls back
				// to the normal comparison.
				if (fixCRLF && ((readBCC == CR) || (readBCC == LF))) {
					if (is.available() == 0) {
						System.out.println("no CR/LF after LF/CR???");
					} else {
						int crlf = is.read();
						if ((readBCC == CR && crlf != LF) || (readBCC == LF && crlf != CR)) {
							throw new Exception(withStage("BCC was CR/LF, so LF/CR was expected next (respectively), but the byte read was: " + HexSpanner.byte2Debug((byte)crlf)));
						}
						gotBCC = readBCC;
					}
				}
				
				if (gotBCC != readBCC) {
						throw new Exception(withStage("BCC check failed. Is/Should be:" + HexSpanner.byte2Hex((byte)readBCC) + "/" + HexSpanner.byte2Hex((byte)gotBCC) + " decimal:" + readBCC + "/" + gotBCC));
				}
				// The optional trailing CR LF comes after the BCC.
				if (extraCRLF) {
						readCRLF();
				}
				return b;
		}


		/**
		 * Waits for two bytes, then requires exactly CR followed by LF.
		 */
		private void readCRLF() throws Exception {
				if (is.available() < 2) {
						waitForCommQuick("Connection timed out while waiting for <0D><0A>", 2);			
				}
				byte b1 = (byte)is.read();
				byte b2 = (byte)is.read();
				if ((b1 == CR) && (b2 == LF)) {
						debugln(DEBUG_LEV_RAW_DATA, "rx:<0D><0A>");
				}
				else {
						throw new Exception(withStage("Expected CR,LF but received:" + (b1 & 0xFF) + "," + (b2 & 0xFF)));
				}
		}
		


		
		/**
		 * Discards any bytes waiting to be read. With waitForIdle it keeps polling until timeout
		 * ms pass with no input, and each new burst resets that budget. A burst arriving after
		 * maxTransactionTime throws. Without waitForIdle it makes a single pass.
		 */
		public void flushInput(boolean waitForIdle) throws Exception {
				debugln(DEBUG_LEV_INFO, "Flushing input...");
				long to = maxTransactionTime + System.currentTimeMillis();
				long idleTimeout = timeout;
				do {
						if (is.available() > 0) {
								while (is.available() > 0) {
										byte bb = (byte)is.read();
										debug(DEBUG_LEV_RAW_DATA, bb);
								}
								idleTimeout = timeout;
								if (System.currentTimeMillis() > to) {
										throw new Exception(withStage("Maximum transaction time limit exceeded. (Too much noise.)"));
								}
						}
						if (waitForIdle && (idleTimeout > 0)) {
								Thread.sleep(waitTightSafe);
								idleTimeout -= waitTightSafe;
						}
				} while (waitForIdle && (idleTimeout > 0));
				debugln(DEBUG_LEV_INFO, "...done flushing input");
		}
		
		public void flushOutput() throws Exception {
				os.flush();
		}
		
		/**
		 * Reads one byte. ACK returns, NAK throws, and STX reads on to ETX and throws with that
		 * text as the error message. Any other byte optionally drains the input, then throws.
		 */
		public void readACK(boolean flush) throws Exception {
				if (is.available() == 0)  {
						waitForCommQuick("Wait for ACK timed out.");
				}
				int b = is.read();
				debugln(DEBUG_LEV_RAW_DATA, "rx:" + HexSpanner.byte2Debug((byte)b));
				// Recorded before the byte is checked, so a rejected reply still counts as the end
				// of a transaction.
				endTransaction();
				if (b == ACK) {
						return;
				}
				if (b == NAK) {
						throw new Exception(withStage("Expected ACK, but received NAK"));
				}
				else if (b == STX) {
						byte[] msgBuf = readLine((byte)ETX);
						throw new Exception(withStage("Expected ACK, but received error message: " + new String(msgBuf)));
				}
				if (flush) {
						flushInput(true);
				}
				throw new Exception(withStage("Expected ACK, but received: " + b));
		}

		/**
		 * The first call stops the timer if no one has, and later calls reuse that stop time.
		 * Percentages are taken against total elapsed time, or against the wait count.
		 */
		public void printStats() {
				if (stopTime == -1) {
						stopTimer();
				}
				debugln(DEBUG_LEV_INFO, "IEC STATS:");
				debugln(DEBUG_LEV_INFO, "===========================");
				debugln(DEBUG_LEV_INFO, "total time        :" + HexSpanner.formatLong(stopTime - startTime, 6) + "ms");
				debugln(DEBUG_LEV_INFO, "total wait time   :" + HexSpanner.formatLong(waitTime, 6) + "ms");
				debugln(DEBUG_LEV_INFO, "total wait count  :" + HexSpanner.formatLong(waitCount, 6));
				debugln(DEBUG_LEV_INFO, "success wait time :" + HexSpanner.formatLong(waitSuccessTime, 6) + "ms");
				debugln(DEBUG_LEV_INFO, "success wait count:" + HexSpanner.formatLong(waitSuccessCount, 6));
				debugln(DEBUG_LEV_INFO, "failed wait time  :" + HexSpanner.formatLong(waitFailedTime, 6) + "ms");
				debugln(DEBUG_LEV_INFO, "failed wait count :" + HexSpanner.formatLong(waitFailedCount, 6));
				debugln(DEBUG_LEV_INFO, "% time waited     :" + HexSpanner.formatDouble(100 * (double)waitTime / (double)(stopTime - startTime), 2, 6, 3) + "%");
				debugln(DEBUG_LEV_INFO, "% failed wait time:" + HexSpanner.formatDouble(100 * (double)waitFailedTime / (double)(stopTime - startTime), 2, 6, 3) + "%");
				debugln(DEBUG_LEV_INFO, "% failed count    :" + HexSpanner.formatDouble(100 * (double)waitFailedCount / (double)waitCount, 2, 6, 3) + "%");
				debugln(DEBUG_LEV_INFO);
		}

		
		/**
		 * All debug helpers print only when debugLevel is at least the given level.
		 */
		public void debugln(int level) {
				if (debugLevel >= level) {
						System.out.println();
				}
		}

		public void debugln(int level, String s) {
				if (debugLevel >= level) {
						System.out.println(s);
				}
		}

		public void debug(int level, String s) {
				if (debugLevel >= level) {
						System.out.print(s);
				}
		}		
		
		public void debug(int level, byte ba) {
				if (debugLevel >= level) {
						System.out.print(HexSpanner.byte2Debug(ba));
				}
		}		
		
		public void debug(int level, byte[] ba, int start, int len) {
				if (debugLevel >= level) {
						System.out.print(HexSpanner.bytes2Debug2(ba, start, len));
				}
		}		

		/**
		 * Builds SOH, the two-character command, STX, the data, ETX and an XOR BCC, and always
		 * prints what it wraps. Example: 3 data bytes give 4 + 3 + 2 = 9 bytes. Both strings use
		 * the platform default charset.
		 */
		public static byte [] wrapIECCommand(String command, String cmdData) throws Exception { 
				System.out.println("\r\n\r\nwrapping: " + command + " " + cmdData);

				if (command.length() != 2) {
						throw new Exception("Invalid Command");
				}

				byte[] cmd = cmdData.getBytes();
				byte[] cmdcmd = command.getBytes();
				byte[] output = new byte[4 + cmd.length + 2];
				
				output[0] = IEC61107.SOH;
				System.arraycopy(cmdcmd, 0, output, 1, cmdcmd.length);

				output[3] = IEC61107.STX;

				System.arraycopy(cmd, 0, output, 4, cmd.length);
				
				output [4 + cmd.length ] = IEC61107.ETX;

				int bcc = 0;
				// Runs from ETX back to index 1, which leaves out SOH and the BCC slot. XOR order
				// does not change the result, so this matches calcBCCA starting at 1.
				for (int i=output.length-2; i>=1; i--) {
						bcc ^= output[i];
				}

				output[output.length-1] = (byte)bcc;

				return output;
		}


}
