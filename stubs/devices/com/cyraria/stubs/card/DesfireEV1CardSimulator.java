// Stands in for a MIFARE DESFire EV1 card (the device) held to the phone's NFC reader. Not part of
// the app: it answers the wrapped native commands (ISO 7816 APDUs, CLA 0x90) that
// com.mivivex.nfc.DesfireProtocol sends through IsoDep.transceive, the way a real card does.
package com.cyraria.stubs.card;

import android.nfc.TagLostException;

import com.mivivex.nfc.AES;
import com.mivivex.nfc.CMAC;
import com.mivivex.nfc.CRC16;
import com.mivivex.nfc.CRC32;
import com.mivivex.nfc.DesfireProtocol;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A DESFire EV1 card: PICC master key, applications with their keys (AES or native DES/2K3DES) and
 * key settings, and files (standard, backup, value, linear/cyclic record) with access rights and
 * communication settings. A fresh card has the default DES zero key (version 0) as PICC master key,
 * no application, and 8K (or 4K/2K) of memory.
 * <p>
 * Protocol, as a real card: frames {@code 90 cmd 00 00 [Lc data] 00} in, {@code data 91 status}
 * out; answers longer than 59 bytes are chained with 91 AF (GetVersion in 7/7/14 parts); WriteData
 * and WriteRecord data arrive in several frames. Legacy authentication (0x0A) and AES
 * authentication (0xAA) open a session; after an AES authentication every answer carries the EV1
 * CMAC (IV chained over commands and answers) or is enciphered with CRC32, enciphered commands are
 * checked the same way. Backup, value and record file changes wait for CommitTransaction and are
 * dropped by AbortTransaction, by selecting an application and by leaving the field; they survive
 * a new authentication. Any error answer ends the authentication. Application commands
 * (GetApplicationIDs, CreateApplication, DeleteApplication, FormatPICC) work only while the PICC
 * (AID 000000) is selected, file commands only inside an application.
 * <p>
 * Memory: GetFreeMemory gives 7936, 4864 or 2336 bytes on a fresh 8K, 4K or 2K card; files take
 * 32-byte blocks (backup files twice their size, value files one block), an application 32 bytes
 * plus its keys. Memory comes back only with FormatPICC.
 * <p>
 * Not answered (status 1C): LimitedCredit, GetDFNames, GetISOFileIDs, ChangeFileSettings,
 * SetConfiguration and the ISO 7816 file commands, which the app does not send. MACed files
 * (communication setting 1) answer like plain ones; DesfireProtocol sends no MACed data.
 */
public class DesfireEV1CardSimulator implements DesfireProtocol.ITagTech {
	// status codes
	static final byte OK = 0x00, OUT_OF_EEPROM = 0x0E, ILLEGAL_COMMAND = 0x1C, INTEGRITY_ERROR = 0x1E,
			NO_SUCH_KEY = 0x40, LENGTH_ERROR = 0x7E, PERMISSION_DENIED = (byte) 0x9D, PARAMETER_ERROR = (byte) 0x9E,
			APPLICATION_NOT_FOUND = (byte) 0xA0, AUTHENTICATION_ERROR = (byte) 0xAE, ADDITIONAL_FRAME = (byte) 0xAF,
			BOUNDARY_ERROR = (byte) 0xBE, COUNT_ERROR = (byte) 0xCE, DUPLICATE_ERROR = (byte) 0xDE, FILE_NOT_FOUND = (byte) 0xF0;

	// native commands
	private static final byte AUTH_LEGACY = 0x0A, AUTH_AES = (byte) 0xAA, CHANGE_KEY_SETTINGS = 0x54, GET_KEY_SETTINGS = 0x45,
			CHANGE_KEY = (byte) 0xC4, GET_KEY_VERSION = 0x64, CREATE_APP = (byte) 0xCA, DELETE_APP = (byte) 0xDA,
			GET_APP_IDS = 0x6A, FREE_MEMORY = 0x6E, SELECT_APP = 0x5A, FORMAT = (byte) 0xFC, GET_VERSION = 0x60,
			GET_CARD_UID = 0x51, GET_FILE_IDS = 0x6F, GET_FILE_SETTINGS = (byte) 0xF5, CREATE_STD = (byte) 0xCD,
			CREATE_BACKUP = (byte) 0xCB, CREATE_VALUE = (byte) 0xCC, CREATE_LINEAR = (byte) 0xC1, CREATE_CYCLIC = (byte) 0xC0,
			DELETE_FILE = (byte) 0xDF, READ_DATA = (byte) 0xBD, WRITE_DATA = 0x3D, GET_VALUE = 0x6C, CREDIT = 0x0C,
			DEBIT = (byte) 0xDC, WRITE_RECORD = 0x3B, READ_RECORDS = (byte) 0xBB,
			CLEAR_RECORDS = (byte) 0xEB, COMMIT = (byte) 0xC7, ABORT = (byte) 0xA7, MORE = (byte) 0xAF;

	private static final int STD = 0, BACKUP = 1, VALUE = 2, LINEAR = 3, CYCLIC = 4;
	private static final int PLAIN = 0, ENCIPHERED = 3;
	private static final int FREE = 0xE, DENY = 0xF;
	private static final int FRAME_SIZE = 59;

	private final SecureRandom random = new SecureRandom();
	private final byte[] uid;
	private final int storageByte;
	private final int capacity;
	private int used;

	private final App picc;
	private final Map<Integer, App> apps = new LinkedHashMap<>();
	private App selected;

	// session: authKey < 0 when not authenticated
	private int authKey = -1;
	private boolean aesSession;
	private byte[] sessionKey, iv;

	// pending changes of the selected application, by file number
	private final Map<Integer, Pending> transaction = new HashMap<>();

	// multi-frame state
	private Auth pendingAuth;
	private byte pendingWriteCmd;
	private ByteArrayOutputStream pendingWrite;
	private int pendingWriteLength;
	private final Deque<byte[]> pendingOut = new ArrayDeque<>();
	private int[] firstFrames;

	private boolean inField = true;
	private int commandsLeft = -1;

	/**
	 * A fresh 8K card.
	 */
	public DesfireEV1CardSimulator(byte[] uid) {
		this(uid, 8);
	}

	/**
	 * A fresh card with the 7-byte UID and 2, 4 or 8 KB of memory.
	 */
	public DesfireEV1CardSimulator(byte[] uid, int storageKB) {
		if (uid == null || uid.length != 7)
			throw new IllegalArgumentException("A DESFire EV1 UID has 7 bytes");
		this.uid = uid.clone();
		switch (storageKB) {
			case 2: storageByte = 0x16; capacity = 2336; break;
			case 4: storageByte = 0x18; capacity = 4864; break;
			case 8: storageByte = 0x1A; capacity = 7936; break;
			default: throw new IllegalArgumentException("DESFire EV1 comes with 2, 4 or 8 KB");
		}
		// PICC level: one DES master key (zeros, version 0); key settings 0x0F as delivered (listing,
		// creating and deleting applications without authentication)
		picc = new App(0x0F, 1, false);
		selected = picc;
	}

	public byte[] getUid() {
		return uid.clone();
	}

	public synchronized boolean isInField() {
		return inField;
	}

	/**
	 * The card is taken away: the next command (and connect) throws TagLostException; what was not
	 * committed is lost.
	 */
	public synchronized void removeFromField() {
		inField = false;
		commandsLeft = -1;
		powerUp();
	}

	/**
	 * The card answers this many more commands, then it is taken away (see removeFromField).
	 */
	public synchronized void removeAfter(int commands) {
		commandsLeft = Math.max(0, commands);
	}

	/**
	 * The card is (again) held to the reader: it starts with the PICC selected and no session.
	 */
	public synchronized void enterField() {
		inField = true;
		commandsLeft = -1;
		powerUp();
	}

	synchronized void checkInField() throws TagLostException {
		if (!inField)
			throw new TagLostException("Tag was lost.");
	}

	private void powerUp() {
		selected = picc;
		resetSession();
		transaction.clear();
		clearFrames();
	}

	private void clearFrames() {
		pendingAuth = null;
		pendingWrite = null;
		pendingOut.clear();
	}

	private void resetSession() {
		authKey = -1;
		aesSession = false;
		sessionKey = null;
		iv = null;
	}

	// ------------------------------------------------------------------------------------------
	// framing

	@Override
	public synchronized byte[] transceive(byte[] apdu) throws TagLostException {
		checkInField();
		if (commandsLeft == 0) {
			removeFromField();
			throw new TagLostException("Tag was lost.");
		}
		if (commandsLeft > 0)
			commandsLeft--;
		if (apdu == null || apdu.length < 5)
			return new byte[]{0x67, 0x00};
		if (apdu[0] != (byte) 0x90)
			return new byte[]{0x6E, 0x00};
		if (apdu[2] != 0 || apdu[3] != 0)
			return new byte[]{0x6A, (byte) 0x86};
		byte[] data;
		if (apdu.length == 5) {
			data = new byte[0];
		} else {
			int lc = apdu[4] & 0xFF;
			if (apdu.length != 6 + lc)
				return new byte[]{0x67, 0x00};
			data = Arrays.copyOfRange(apdu, 5, 5 + lc);
		}
		try {
			return frame(apdu[1], data);
		} catch (Status s) {
			clearFrames();
			firstFrames = null;
			resetSession();
			return new byte[]{(byte) 0x91, s.code};
		}
	}

	private byte[] frame(byte cmd, byte[] data) throws Status {
		if (cmd == MORE) {
			if (pendingAuth != null) {
				Auth auth = pendingAuth;
				pendingAuth = null;
				return answer(authenticateStep2(auth, data));
			}
			if (pendingWrite != null) {
				pendingWrite.write(data, 0, data.length);
				return continueWrite();
			}
			if (!pendingOut.isEmpty())
				return nextFrame();
			throw new Status(ILLEGAL_COMMAND);
		}
		clearFrames();
		if (cmd == AUTH_AES || cmd == AUTH_LEGACY)
			return authenticate(cmd, data);
		if (cmd == WRITE_DATA || cmd == WRITE_RECORD) {
			pendingWriteCmd = cmd;
			pendingWriteLength = expectedWriteLength(cmd, data);
			pendingWrite = new ByteArrayOutputStream();
			pendingWrite.write(data, 0, data.length);
			return continueWrite();
		}
		return answer(execute(cmd, data));
	}

	private byte[] continueWrite() throws Status {
		if (pendingWrite.size() < pendingWriteLength)
			return new byte[]{(byte) 0x91, ADDITIONAL_FRAME};
		byte[] all = pendingWrite.toByteArray();
		pendingWrite = null;
		if (all.length != pendingWriteLength)
			throw new Status(LENGTH_ERROR);
		return answer(pendingWriteCmd == WRITE_DATA ? writeData(all) : writeRecord(all));
	}

	/**
	 * Splits an answer into frames of at most 59 bytes (GetVersion: 7, 7, rest), chained with 91 AF.
	 */
	private byte[] answer(byte[] data) {
		pendingOut.clear();
		int off = 0;
		int i = 0;
		do {
			int n = firstFrames != null && i < firstFrames.length ? firstFrames[i] : FRAME_SIZE;
			n = Math.min(n, data.length - off);
			pendingOut.add(Arrays.copyOfRange(data, off, off + n));
			off += n;
			i++;
		} while (off < data.length);
		firstFrames = null;
		return nextFrame();
	}

	private byte[] nextFrame() {
		byte[] part = pendingOut.poll();
		byte[] out = Arrays.copyOf(part, part.length + 2);
		out[part.length] = (byte) 0x91;
		out[part.length + 1] = pendingOut.isEmpty() ? OK : ADDITIONAL_FRAME;
		return out;
	}

	private byte[] execute(byte cmd, byte[] data) throws Status {
		switch (cmd) {
			case SELECT_APP:
				return selectApplication(data);
			case CHANGE_KEY:
				return changeKey(data);
			case CHANGE_KEY_SETTINGS:
				return changeKeySettings(data);
			case CREDIT:
			case DEBIT:
				return changeValue(cmd, data);
			default:
				break;
		}
		// plain command: the CMAC of the command moves the session IV on
		macCommand(cmd, data);
		switch (cmd) {
			case GET_VERSION:
				length(data, 0);
				byte[] version = new byte[28];
				System.arraycopy(new byte[]{0x04, 0x01, 0x01, 0x01, 0x00, (byte) storageByte, 0x05, 0x04, 0x01, 0x01, 0x01, 0x04, (byte) storageByte, 0x05}, 0, version, 0, 14);
				System.arraycopy(uid, 0, version, 14, 7);
				System.arraycopy(new byte[]{(byte) 0xBA, 0x44, 0x3D, 0x41, 0x60, 0x12, 0x19}, 0, version, 21, 7);
				firstFrames = new int[]{7, 7};
				return reply(version);
			case GET_CARD_UID:
				length(data, 0);
				if (authKey < 0)
					throw new Status(AUTHENTICATION_ERROR);
				return replyEnciphered(uid);
			case GET_APP_IDS:
				length(data, 0);
				piccLevel();
				directoryAccess();
				ByteArrayOutputStream ids = new ByteArrayOutputStream();
				for (int aid : apps.keySet())
					ids.write(le(aid, 3), 0, 3);
				return reply(ids.toByteArray());
			case CREATE_APP:
				return createApplication(data);
			case DELETE_APP:
				length(data, 3);
				piccLevel();
				masterKey();
				if (apps.remove(int3(data, 0)) == null)
					throw new Status(APPLICATION_NOT_FOUND);
				return reply(new byte[0]);
			case FORMAT:
				length(data, 0);
				piccLevel();
				masterKey();
				apps.clear();
				used = 0;
				return reply(new byte[0]);
			case FREE_MEMORY:
				length(data, 0);
				return reply(le(capacity - used, 3));
			case GET_KEY_SETTINGS:
				length(data, 0);
				return reply(new byte[]{(byte) selected.settings, (byte) (selected.keys.length | (selected.aes ? 0x80 : 0))});
			case GET_KEY_VERSION:
				length(data, 1);
				return reply(new byte[]{(byte) key(data[0] & 0x3F).version});
			case GET_FILE_IDS:
				length(data, 0);
				appLevel();
				directoryAccess();
				byte[] fileIds = new byte[selected.files.size()];
				int n = 0;
				for (int id : selected.files.keySet())
					fileIds[n++] = (byte) id;
				return reply(fileIds);
			case GET_FILE_SETTINGS:
				length(data, 1);
				appLevel();
				directoryAccess();
				return reply(file(data[0]).settings());
			case CREATE_STD:
			case CREATE_BACKUP:
			case CREATE_VALUE:
			case CREATE_LINEAR:
			case CREATE_CYCLIC:
				return createFile(cmd, data);
			case DELETE_FILE:
				length(data, 1);
				fileManagement();
				if (selected.files.remove(data[0] & 0xFF) == null)
					throw new Status(FILE_NOT_FOUND);
				transaction.remove(data[0] & 0xFF);
				return reply(new byte[0]);
			case READ_DATA:
				return readData(data);
			case GET_VALUE:
				return getValue(data);
			case READ_RECORDS:
				return readRecords(data);
			case CLEAR_RECORDS:
				return clearRecordFile(data);
			case COMMIT:
				length(data, 0);
				commit();
				return reply(new byte[0]);
			case ABORT:
				length(data, 0);
				transaction.clear();
				return reply(new byte[0]);
			default:
				// Any other command answers 1C here, among them AuthenticateISO (0x1A), which a
				// real EV1 card answers.
				throw new Status(ILLEGAL_COMMAND);
		}
	}

	// ------------------------------------------------------------------------------------------
	// authentication and keys

	private byte[] authenticate(byte cmd, byte[] data) throws Status {
		length(data, 1);
		resetSession();
		Key key = key(data[0] & 0xFF);
		boolean aes = cmd == AUTH_AES;
		if (key.aes != aes)
			throw new Status(AUTHENTICATION_ERROR);
		Auth auth = new Auth();
		auth.keyNo = data[0] & 0xFF;
		auth.aes = aes;
		auth.rndB = random(aes ? 16 : 8);
		// the card enciphers RndB (IV zero); in legacy mode with the "encipher" primitive, as the reader deciphers
		auth.encRndB = aes ? aes(true, key.value, auth.rndB, new byte[16]) : legacyToReader(key.value, auth.rndB);
		pendingAuth = auth;
		byte[] out = Arrays.copyOf(auth.encRndB, auth.encRndB.length + 2);
		out[out.length - 2] = (byte) 0x91;
		out[out.length - 1] = ADDITIONAL_FRAME;
		return out;
	}

	private byte[] authenticateStep2(Auth auth, byte[] data) throws Status {
		int size = auth.aes ? 16 : 8;
		length(data, 2 * size);
		Key key = key(auth.keyNo);
		byte[] plain = auth.aes ? aes(false, key.value, data, auth.encRndB) : legacyFromReader(key.value, data);
		byte[] rndA = Arrays.copyOfRange(plain, 0, size);
		if (!Arrays.equals(Arrays.copyOfRange(plain, size, 2 * size), rotate(auth.rndB)))
			throw new Status(AUTHENTICATION_ERROR);
		byte[] b = auth.rndB;
		byte[] answer;
		if (auth.aes) {
			answer = aes(true, key.value, rotate(rndA), Arrays.copyOfRange(data, data.length - 16, data.length));
			sessionKey = concat(Arrays.copyOfRange(rndA, 0, 4), Arrays.copyOfRange(b, 0, 4), Arrays.copyOfRange(rndA, 12, 16), Arrays.copyOfRange(b, 12, 16));
		} else {
			answer = legacyToReader(key.value, rotate(rndA));
			boolean singleDes = Arrays.equals(Arrays.copyOfRange(key.value, 0, 8), Arrays.copyOfRange(key.value, 8, 16));
			int second = singleDes ? 0 : 4;
			sessionKey = concat(Arrays.copyOfRange(rndA, 0, 4), Arrays.copyOfRange(b, 0, 4), Arrays.copyOfRange(rndA, second, second + 4), Arrays.copyOfRange(b, second, second + 4));
		}
		authKey = auth.keyNo;
		aesSession = auth.aes;
		iv = new byte[16];
		return answer;
	}

	/**
	 * ChangeKey: key number (at PICC level with the new key type in bits 6-7) and the cryptogram.
	 * Same key: newKey [|| version] || CRC; other key: (newKey ^ oldKey) [|| version] || CRC ||
	 * CRC(newKey). AES sessions use CRC32 over the command, legacy sessions CRC16. Changing the
	 * authenticated key ends the session, and its answer has no CMAC.
	 */
	private byte[] changeKey(byte[] data) throws Status {
		if (data.length < 2)
			throw new Status(LENGTH_ERROR);
		if (authKey < 0)
			throw new Status(AUTHENTICATION_ERROR);
		int keyByte = data[0] & 0xFF;
		int keyNo = keyByte & (selected == picc ? 0x3F : 0x0F);
		Key old = key(keyNo);
		boolean newAes = selected == picc ? (keyByte & 0xC0) == 0x80 : selected.aes;
		// A new 3K3DES PICC key (type bits 0x40) gives 9E in this stub, while a real EV1 card
		// takes 3K3DES keys.
		if (selected == picc && (keyByte & 0xC0) == 0x40)
			throw new Status(PARAMETER_ERROR);
		int rights = selected.settings >> 4;
		if (keyNo == 0 || selected == picc) {
			if (authKey != 0 || (selected.settings & 0x01) == 0)
				throw new Status(PERMISSION_DENIED);
		} else if (rights == DENY || (rights == 0 && authKey != 0) || (rights == 0xE && authKey != keyNo) || (rights > 0 && rights < 0xE && authKey != rights)) {
			throw new Status(PERMISSION_DENIED);
		}
		boolean same = keyNo == authKey;
		byte[] cryptogram = Arrays.copyOfRange(data, 1, data.length);
		byte[] plain = decipher(cryptogram);
		byte[] newKey;
		// DES and 2K3DES keys always get version 0 in this stub. A real card reads their version
		// from the lowest bit of each of the first 8 key bytes.
		int version = 0;
		try {
			byte[] keyPart = Arrays.copyOfRange(plain, 0, 16);
			newKey = same ? keyPart : xor(keyPart, old.value);
			if (aesSession) {
				int pos = 16;
				if (newAes)
					version = plain[pos++] & 0xFF;
				byte[] covered = concat(new byte[]{CHANGE_KEY, data[0]}, Arrays.copyOfRange(plain, 0, pos));
				check(CRC32.get(covered, 0, covered.length), plain, pos);
				if (!same)
					check(CRC32.get(newKey, 0, 16), plain, pos + 4);
			} else if (same) {
				// legacy: key [|| version] || CRC16(key [|| version])
				int pos = 16;
				if (newAes)
					version = plain[pos++] & 0xFF;
				check(CRC16.get(Arrays.copyOfRange(plain, 0, pos)), plain, pos);
			} else {
				check(CRC16.get(keyPart), plain, 16);
				check(CRC16.get(newKey), plain, 18);
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw new Status(LENGTH_ERROR);
		}
		old.value = newKey;
		old.version = version;
		old.aes = newAes;
		if (same) {
			resetSession();
			return new byte[0];
		}
		return reply(new byte[0]);
	}

	private byte[] changeKeySettings(byte[] data) throws Status {
		if (authKey < 0)
			throw new Status(AUTHENTICATION_ERROR);
		if (authKey != 0 || (selected.settings & 0x08) == 0)
			throw new Status(PERMISSION_DENIED);
		if (data.length != (aesSession ? 16 : 8))
			throw new Status(LENGTH_ERROR);
		byte[] plain = decipher(data);
		if (aesSession)
			check(CRC32.get(new byte[]{CHANGE_KEY_SETTINGS, plain[0]}, 0, 2), plain, 1);
		else
			check(CRC16.get(new byte[]{plain[0]}), plain, 1);
		selected.settings = plain[0] & 0xFF;
		return reply(new byte[0]);
	}

	// ------------------------------------------------------------------------------------------
	// applications and files

	private byte[] selectApplication(byte[] data) throws Status {
		length(data, 3);
		int aid = int3(data, 0);
		App app = aid == 0 ? picc : apps.get(aid);
		resetSession();
		transaction.clear();
		if (app == null) {
			selected = picc;
			throw new Status(APPLICATION_NOT_FOUND);
		}
		selected = app;
		return new byte[0];
	}

	private byte[] createApplication(byte[] data) throws Status {
		if (data.length < 5)
			throw new Status(LENGTH_ERROR);
		piccLevel();
		if ((picc.settings & 0x04) == 0)
			masterKey();
		int aid = int3(data, 0);
		int numKeys = data[4] & 0x0F;
		int crypto = data[4] & 0xC0;
		// 3K3DES applications (crypto bits 0x40) are refused with 9E here, while a real EV1 card
		// creates them.
		if (aid == 0 || numKeys < 1 || numKeys > 14 || crypto == 0x40 || crypto == 0xC0)
			throw new Status(PARAMETER_ERROR);
		if (apps.containsKey(aid))
			throw new Status(DUPLICATE_ERROR);
		if (apps.size() >= 28)
			throw new Status(COUNT_ERROR);
		allocate(32 + blocks(17 * numKeys));
		apps.put(aid, new App(data[3] & 0xFF, numKeys, crypto == 0x80));
		return reply(new byte[0]);
	}

	private byte[] createFile(byte cmd, byte[] data) throws Status {
		boolean record = cmd == CREATE_LINEAR || cmd == CREATE_CYCLIC;
		int plainLength = cmd == CREATE_VALUE ? 17 : record ? 10 : 7;
		// with an ISO file id 2 more bytes follow the file number
		int iso = data.length == plainLength + 2 && cmd != CREATE_VALUE ? 2 : 0;
		length(data, plainLength + iso);
		fileManagement();
		int fileNo = data[0] & 0xFF;
		int p = 1 + iso;
		DFile f = new DFile();
		f.comm = data[p] & 0x03;
		f.rw = (data[p + 1] >> 4) & 0x0F;
		f.change = data[p + 1] & 0x0F;
		f.read = (data[p + 2] >> 4) & 0x0F;
		f.write = data[p + 2] & 0x0F;
		p += 3;
		if (fileNo > 31 || f.comm == 2)
			throw new Status(PARAMETER_ERROR);
		if (selected.files.containsKey(fileNo))
			throw new Status(DUPLICATE_ERROR);
		int cost;
		switch (cmd) {
			case CREATE_STD:
			case CREATE_BACKUP:
				f.type = cmd == CREATE_STD ? STD : BACKUP;
				int size = int3(data, p);
				if (size == 0)
					throw new Status(PARAMETER_ERROR);
				f.data = new byte[size];
				cost = blocks(size) * (f.type == BACKUP ? 2 : 1);
				break;
			case CREATE_VALUE:
				f.type = VALUE;
				f.lower = int4(data, p);
				f.upper = int4(data, p + 4);
				f.value = int4(data, p + 8);
				f.limitedCredit = (data[p + 12] & 0x01) != 0;
				f.freeGetValue = (data[p + 12] & 0x02) != 0;
				if (f.lower > f.upper || f.value < f.lower || f.value > f.upper)
					throw new Status(PARAMETER_ERROR);
				cost = 32;
				break;
			default:
				f.type = cmd == CREATE_CYCLIC ? CYCLIC : LINEAR;
				f.recordSize = int3(data, p);
				f.maxRecords = int3(data, p + 3);
				if (f.recordSize == 0 || f.maxRecords < (f.type == CYCLIC ? 2 : 1))
					throw new Status(PARAMETER_ERROR);
				f.records = new ArrayList<>();
				cost = blocks((long) f.recordSize * f.maxRecords);
				break;
		}
		allocate(cost);
		selected.files.put(fileNo, f);
		return reply(new byte[0]);
	}

	// ------------------------------------------------------------------------------------------
	// data, value and record files

	private byte[] readData(byte[] data) throws Status {
		length(data, 7);
		DFile f = file(data[0]);
		if (f.type != STD && f.type != BACKUP)
			throw new Status(PARAMETER_ERROR);
		int mode = access(f, f.read, f.rw);
		int offset = int3(data, 1), len = int3(data, 4);
		if (len == 0)
			len = f.data.length - offset;
		if (offset >= f.data.length || len <= 0 || offset + len > f.data.length)
			throw new Status(BOUNDARY_ERROR);
		return replyFor(mode, Arrays.copyOfRange(f.data, offset, offset + len));
	}

	private int expectedWriteLength(byte cmd, byte[] data) throws Status {
		if (data.length < 7)
			throw new Status(LENGTH_ERROR);
		DFile f = file(data[0]);
		boolean recordFile = f.type == LINEAR || f.type == CYCLIC;
		if (recordFile != (cmd == WRITE_RECORD))
			throw new Status(PARAMETER_ERROR);
		int mode = access(f, f.write, f.rw);
		int len = int3(data, 4);
		if (mode == ENCIPHERED)
			return 7 + (aesSession ? pad(len + 4, 16) : pad(len + 2, 8));
		return 7 + len;
	}

	/**
	 * The data of a WriteData or WriteRecord command in the file's communication mode: checks the
	 * CRC of enciphered data, or moves the IV on with the CMAC of a plain command.
	 */
	private byte[] incomingData(byte cmd, byte[] all, int mode, int len) throws Status {
		byte[] header = Arrays.copyOfRange(all, 0, 7);
		byte[] rest = Arrays.copyOfRange(all, 7, all.length);
		if (mode == ENCIPHERED) {
			byte[] plain = decipher(rest);
			byte[] content = Arrays.copyOfRange(plain, 0, len);
			if (aesSession) {
				byte[] covered = concat(new byte[]{cmd}, header, content);
				check(CRC32.get(covered, 0, covered.length), plain, len);
			} else {
				check(CRC16.get(content), plain, len);
			}
			return content;
		}
		macCommand(cmd, all);
		return rest;
	}

	private byte[] writeData(byte[] all) throws Status {
		DFile f = file(all[0]);
		int mode = access(f, f.write, f.rw);
		int offset = int3(all, 1), len = int3(all, 4);
		byte[] content = incomingData(WRITE_DATA, all, mode, len);
		if (len == 0 || offset + len > f.data.length)
			throw new Status(BOUNDARY_ERROR);
		if (f.type == STD) {
			System.arraycopy(content, 0, f.data, offset, len);
		} else {
			Pending p = pending(all[0]);
			if (p.data == null)
				p.data = f.data.clone();
			System.arraycopy(content, 0, p.data, offset, len);
		}
		return reply(new byte[0]);
	}

	private byte[] getValue(byte[] data) throws Status {
		length(data, 1);
		DFile f = valueFile(data[0]);
		int mode;
		try {
			mode = access(f, f.read, f.write, f.rw);
		} catch (Status s) {
			// "free GetValue" flag of the file
			if (!f.freeGetValue)
				throw s;
			mode = PLAIN;
		}
		return replyFor(mode, le(f.value, 4));
	}

	/**
	 * Credit needs the read-write key, Debit the read, write or read-write key. Several changes of
	 * one file add up within a transaction.
	 */
	private byte[] changeValue(byte cmd, byte[] data) throws Status {
		if (data.length < 5)
			throw new Status(LENGTH_ERROR);
		DFile f = valueFile(data[0]);
		int mode = cmd == CREDIT ? access(f, f.rw) : access(f, f.read, f.write, f.rw);
		byte[] amountBytes;
		if (mode == ENCIPHERED) {
			length(data, 1 + (aesSession ? 16 : 8));
			byte[] plain = decipher(Arrays.copyOfRange(data, 1, data.length));
			amountBytes = Arrays.copyOf(plain, 4);
			if (aesSession)
				check(CRC32.get(new byte[]{cmd, data[0], plain[0], plain[1], plain[2], plain[3]}, 0, 6), plain, 4);
			else
				check(CRC16.get(amountBytes), plain, 4);
		} else {
			length(data, 5);
			macCommand(cmd, data);
			amountBytes = Arrays.copyOfRange(data, 1, 5);
		}
		long amount = int4(amountBytes, 0);
		if (amount < 0)
			throw new Status(PARAMETER_ERROR);
		Pending p = pending(data[0]);
		long value = (p.value == null ? f.value : p.value) + (cmd == DEBIT ? -amount : amount);
		if (value < f.lower || value > f.upper)
			throw new Status(BOUNDARY_ERROR);
		p.value = value;
		return reply(new byte[0]);
	}

	private byte[] writeRecord(byte[] all) throws Status {
		DFile f = file(all[0]);
		int mode = access(f, f.write, f.rw);
		int offset = int3(all, 1), len = int3(all, 4);
		byte[] content = incomingData(WRITE_RECORD, all, mode, len);
		if (len == 0 || offset + len > f.recordSize)
			throw new Status(BOUNDARY_ERROR);
		Pending p = pending(all[0]);
		if (p.record == null) {
			int count = p.clear ? 0 : f.records.size();
			if (f.type == LINEAR && count >= f.maxRecords)
				throw new Status(BOUNDARY_ERROR);
			p.record = new byte[f.recordSize];
		}
		System.arraycopy(content, 0, p.record, offset, len);
		return reply(new byte[0]);
	}

	/**
	 * ReadRecords: offset counts back from the newest record (0), count 0 means every record from
	 * there back to the oldest. The records come oldest first.
	 */
	private byte[] readRecords(byte[] data) throws Status {
		length(data, 7);
		DFile f = file(data[0]);
		if (f.type != LINEAR && f.type != CYCLIC)
			throw new Status(PARAMETER_ERROR);
		int mode = access(f, f.read, f.rw);
		int offset = int3(data, 1), count = int3(data, 4);
		int total = f.records.size();
		if (count == 0)
			count = total - offset;
		if (offset >= total || count <= 0 || offset + count > total)
			throw new Status(BOUNDARY_ERROR);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = total - offset - count; i < total - offset; i++)
			out.write(f.records.get(i), 0, f.recordSize);
		return replyFor(mode, out.toByteArray());
	}

	private byte[] clearRecordFile(byte[] data) throws Status {
		length(data, 1);
		DFile f = file(data[0]);
		if (f.type != LINEAR && f.type != CYCLIC)
			throw new Status(PARAMETER_ERROR);
		access(f, f.rw);
		Pending p = pending(data[0]);
		if (p.record != null)
			throw new Status(PERMISSION_DENIED);
		p.clear = true;
		return reply(new byte[0]);
	}

	private void commit() {
		for (Map.Entry<Integer, Pending> e : transaction.entrySet()) {
			DFile f = selected.files.get(e.getKey());
			Pending p = e.getValue();
			if (f == null)
				continue;
			if (p.data != null)
				f.data = p.data;
			if (p.value != null)
				f.value = p.value;
			if (p.clear)
				f.records.clear();
			if (p.record != null) {
				f.records.add(p.record);
				// a cyclic file keeps one record free for the next write
				while (f.type == CYCLIC && f.records.size() > f.maxRecords - 1)
					f.records.remove(0);
			}
		}
		transaction.clear();
	}

	private Pending pending(byte fileNo) {
		Pending p = transaction.get(fileNo & 0xFF);
		if (p == null) {
			p = new Pending();
			transaction.put(fileNo & 0xFF, p);
		}
		return p;
	}

	// ------------------------------------------------------------------------------------------
	// access checks

	/**
	 * The communication mode for a file command allowed by one of the given access rights: plain
	 * with free access (E), the file's own mode with the authenticated key. Not authenticated: 0xAE;
	 * another key or deny (F): 0x9D.
	 */
	private int access(DFile f, int... rights) throws Status {
		for (int r : rights)
			if (r == FREE)
				return PLAIN;
		for (int r : rights)
			if (r == authKey)
				return f.comm;
		if (authKey < 0)
			for (int r : rights)
				if (r != DENY)
					throw new Status(AUTHENTICATION_ERROR);
		throw new Status(PERMISSION_DENIED);
	}

	private void masterKey() throws Status {
		if (authKey < 0)
			throw new Status(AUTHENTICATION_ERROR);
		if (authKey != 0)
			throw new Status(PERMISSION_DENIED);
	}

	/**
	 * Listing applications, file ids and file settings: free with key settings bit 1, else the
	 * master key.
	 */
	private void directoryAccess() throws Status {
		if ((selected.settings & 0x02) == 0)
			masterKey();
	}

	/**
	 * Creating and deleting files: free with key settings bit 2, else the master key.
	 */
	private void fileManagement() throws Status {
		appLevel();
		if ((selected.settings & 0x04) == 0)
			masterKey();
	}

	private void piccLevel() throws Status {
		if (selected != picc)
			throw new Status(PERMISSION_DENIED);
	}

	private void appLevel() throws Status {
		if (selected == picc)
			throw new Status(PERMISSION_DENIED);
	}

	private Key key(int keyNo) throws Status {
		if (keyNo >= selected.keys.length)
			throw new Status(NO_SUCH_KEY);
		return selected.keys[keyNo];
	}

	private DFile file(byte fileNo) throws Status {
		appLevel();
		DFile f = selected.files.get(fileNo & 0xFF);
		if (f == null)
			throw new Status(FILE_NOT_FOUND);
		return f;
	}

	private DFile valueFile(byte fileNo) throws Status {
		DFile f = file(fileNo);
		if (f.type != VALUE)
			throw new Status(PARAMETER_ERROR);
		return f;
	}

	private void allocate(int bytes) throws Status {
		if (used + bytes > capacity)
			throw new Status(OUT_OF_EEPROM);
		used += bytes;
	}

	private static int blocks(long bytes) {
		return (int) ((bytes + 31) / 32 * 32);
	}

	private static void length(byte[] data, int expected) throws Status {
		if (data.length != expected)
			throw new Status(LENGTH_ERROR);
	}

	private static void check(byte[] expected, byte[] data, int offset) throws Status {
		if (offset + expected.length > data.length || !Arrays.equals(expected, Arrays.copyOfRange(data, offset, offset + expected.length)))
			throw new Status(INTEGRITY_ERROR);
	}

	// ------------------------------------------------------------------------------------------
	// secure messaging

	private void macCommand(byte cmd, byte[] data) throws Status {
		if (aesSession)
			iv = cmac(concat(new byte[]{cmd}, data));
	}

	/**
	 * Plain answer: with an AES session the first 8 bytes of CMAC(data || status 00) follow.
	 */
	private byte[] reply(byte[] data) throws Status {
		if (!aesSession)
			return data;
		iv = cmac(concat(data, new byte[1]));
		return concat(data, Arrays.copyOf(iv, 8));
	}

	/**
	 * Enciphered answer: AES: data || CRC32(data || 00), zero padded, under the session key and IV;
	 * legacy: data || CRC16(data), zero padded, under the DES session key.
	 */
	private byte[] replyEnciphered(byte[] data) throws Status {
		if (aesSession) {
			byte[] crc = CRC32.get(concat(data, new byte[1]), 0, data.length + 1);
			byte[] out = aes(true, sessionKey, Arrays.copyOf(concat(data, crc), pad(data.length + 4, 16)), iv);
			iv = Arrays.copyOfRange(out, out.length - 16, out.length);
			return out;
		}
		return legacyToReader(sessionKey, Arrays.copyOf(concat(data, CRC16.get(data)), pad(data.length + 2, 8)));
	}

	private byte[] replyFor(int mode, byte[] data) throws Status {
		return mode == ENCIPHERED && authKey >= 0 ? replyEnciphered(data) : reply(data);
	}

	/**
	 * Deciphers an enciphered command part; in an AES session the IV moves to its last block.
	 */
	private byte[] decipher(byte[] enc) throws Status {
		if (aesSession) {
			if (enc.length == 0 || enc.length % 16 != 0)
				throw new Status(LENGTH_ERROR);
			byte[] plain = aes(false, sessionKey, enc, iv);
			iv = Arrays.copyOfRange(enc, enc.length - 16, enc.length);
			return plain;
		}
		if (enc.length == 0 || enc.length % 8 != 0)
			throw new Status(LENGTH_ERROR);
		return legacyFromReader(sessionKey, enc);
	}

	private byte[] cmac(byte[] data) throws Status {
		try {
			return CMAC.get(sessionKey, data, iv);
		} catch (Exception ex) {
			throw new Status(INTEGRITY_ERROR);
		}
	}

	private static byte[] aes(boolean encrypt, byte[] key, byte[] data, byte[] iv) throws Status {
		try {
			return encrypt ? AES.cipherData(key, data, iv) : AES.decipherData(data, key, iv);
		} catch (Exception ex) {
			throw new Status(LENGTH_ERROR);
		}
	}

	/**
	 * Legacy (native) mode, card to reader: CBC encipherment from a zero IV, which the reader
	 * undoes with its "receive" decipher chain.
	 */
	private static byte[] legacyToReader(byte[] key16, byte[] plain) throws Status {
		byte[] out = new byte[plain.length];
		byte[] previous = new byte[8];
		for (int off = 0; off < plain.length; off += 8) {
			byte[] block = new byte[8];
			for (int i = 0; i < 8; i++)
				block[i] = (byte) (plain[off + i] ^ previous[i]);
			previous = des(key16, block);
			System.arraycopy(previous, 0, out, off, 8);
		}
		return out;
	}

	/**
	 * Legacy mode, reader to card: the reader sent Y_i = D(X_i ^ Y_i-1), so X_i = E(Y_i) ^ Y_i-1.
	 */
	private static byte[] legacyFromReader(byte[] key16, byte[] sent) throws Status {
		byte[] out = new byte[sent.length];
		byte[] previous = new byte[8];
		for (int off = 0; off < sent.length; off += 8) {
			byte[] block = Arrays.copyOfRange(sent, off, off + 8);
			byte[] x = des(key16, block);
			for (int i = 0; i < 8; i++)
				out[off + i] = (byte) (x[i] ^ previous[i]);
			previous = block;
		}
		return out;
	}

	/**
	 * One 3DES-EDE encipherment with K1||K2||K1 (single DES when both halves are equal).
	 */
	private static byte[] des(byte[] key16, byte[] block) throws Status {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(concat(key16, Arrays.copyOf(key16, 8)), "DESede"));
			return cipher.doFinal(block);
		} catch (GeneralSecurityException ex) {
			throw new Status(INTEGRITY_ERROR);
		}
	}

	// ------------------------------------------------------------------------------------------
	// bytes

	private byte[] random(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	private static byte[] rotate(byte[] b) {
		byte[] r = new byte[b.length];
		System.arraycopy(b, 1, r, 0, b.length - 1);
		r[b.length - 1] = b[0];
		return r;
	}

	private static byte[] xor(byte[] a, byte[] b) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = (byte) (a[i] ^ b[i]);
		return r;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	private static int pad(int n, int block) {
		return (n + block - 1) / block * block;
	}

	/**
	 * Little-endian number of n bytes (DESFire's order).
	 */
	private static byte[] le(long v, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (v >> (8 * i));
		return b;
	}

	private static int int3(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16;
	}

	/**
	 * Signed 32-bit little-endian value.
	 */
	private static long int4(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
	}

	// ------------------------------------------------------------------------------------------
	// card state

	private static final class Status extends Exception {
		private static final long serialVersionUID = 1L;
		final byte code;

		Status(byte code) {
			super(null, null, false, false);
			this.code = code;
		}
	}

	private static final class Auth {
		int keyNo;
		boolean aes;
		byte[] rndB, encRndB;
	}

	private static final class Key {
		byte[] value = new byte[16];
		int version;
		boolean aes;

		Key(boolean aes) {
			this.aes = aes;
		}
	}

	private static final class App {
		int settings;
		final boolean aes;
		final Key[] keys;
		final TreeMap<Integer, DFile> files = new TreeMap<>();

		App(int settings, int numKeys, boolean aes) {
			this.settings = settings;
			this.aes = aes;
			keys = new Key[numKeys];
			for (int i = 0; i < numKeys; i++)
				keys[i] = new Key(aes);
		}
	}

	private static final class DFile {
		int type, comm, read, write, rw, change;
		byte[] data;
		long value, lower, upper;
		boolean limitedCredit, freeGetValue;
		int recordSize, maxRecords;
		List<byte[]> records;

		/**
		 * GetFileSettings: type, comm, rights (RW<<4|Change, R<<4|W), then per type size; lower,
		 * upper, limited credit value, flags; or record size, max records, current records.
		 */
		byte[] settings() {
			byte[] head = {(byte) type, (byte) comm, (byte) (rw << 4 | change), (byte) (read << 4 | write)};
			switch (type) {
				case STD:
				case BACKUP:
					return concat(head, le(data.length, 3));
				case VALUE:
					return concat(head, le(lower, 4), le(upper, 4), le(0, 4), new byte[]{(byte) ((limitedCredit ? 1 : 0) | (freeGetValue ? 2 : 0))});
				default:
					return concat(head, le(recordSize, 3), le(maxRecords, 3), le(records.size(), 3));
			}
		}
	}

	/**
	 * Uncommitted change of one file: new backup data, new value, a new record and/or clearing.
	 */
	private static final class Pending {
		byte[] data;
		Long value;
		boolean clear;
		byte[] record;
	}
}
