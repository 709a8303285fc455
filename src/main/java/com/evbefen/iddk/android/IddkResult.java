/*
 * Holds a status code as the int inherited from IddkValue and turns it back into a name. The
 * constants list the codes in groups, and toString maps the stored number to its constant's name
 * with a switch. No constructor or setter here checks the number, so any int can be held, and an
 * unlisted one prints as "Invalid value". Equality, hashing, ordering and numeric conversion all
 * come from IddkValue and use only the int. So an IddkResult equals any other IddkValue that holds
 * the same number.
 */
package com.evbefen.iddk.android;

public final class IddkResult extends IddkValue {

	/**
	 * Fixes the serialized form, which exists because IddkValue extends Number and Number is
	 * Serializable; changing this number makes objects serialized earlier unreadable.
	 */
	private static final long	serialVersionUID						= 1360826667806852921L;

	/**
	 * Zero is also what the no-argument constructor leaves in value, through IddkValue's default
	 * constructor.
	 */
	public static final int		IDDK_OK									= 0;
	/**
	 * Codes 1 to 23 form a dense block; toString needs one case per constant, and since case
	 * labels must differ, two constants sharing a number would stop the switch from compiling.
	 */
	public static final int		IDDK_FAILED								= 1;
	public static final int		IDDK_DEVICE_NOT_FOUND					= 2;
	public static final int		IDDK_DEVICE_OPEN_FAILED					= 3;
	public static final int		IDDK_DEVICE_NOT_OPEN					= 4;
	public static final int		IDDK_DEVICE_ALREADY_OPEN				= 5;
	public static final int		IDDK_DEVICE_ACCESS_DENIED				= 6;
	public static final int		IDDK_TOO_MANY_OPEN_DEVICES				= 7;
	public static final int		IDDK_DEVICE_IO_FAILED					= 8;
	public static final int		IDDK_DEVICE_IO_TIMEOUT					= 9;
	public static final int		IDDK_DEVICE_IO_DATA_INVALID				= 10;
	public static final int		IDDK_UNSUPPORTED_IMAGE_FORMAT			= 11;
	public static final int		IDDK_MEMORY_ALLOCATION_FAILED			= 12;
	public static final int		IDDK_INVALID_MEMORY						= 13;
	public static final int		IDDK_INVALID_HANDLE						= 14;
	public static final int		IDDK_INVALID_PARAMETER					= 15;
	public static final int		IDDK_AUTHEN_FAILED						= 16;
	public static final int		IDDK_NOT_ENOUGH_BUFFER					= 17;
	public static final int		IDDK_VERSION_INCOMPATIBLE				= 18;
	public static final int		IDDK_THREAD_FAILED						= 19;
	public static final int		IDDK_UNSUPPORTED_COMMAND				= 20;
	public static final int		IDDK_IMAGE_CORRUPTED					= 21;
	public static final int		IDDK_WRONG_EYE_SUBTYPE					= 22;
	public static final int		IDDK_UNKNOWN_DEVICE						= 23;

	/**
	 * From here each group starts one above a multiple of 4096: 4097 is 0x1001, 8193 is 0x2001,
	 * 12289 is 0x3001, up to 24577 as 0x6001, so the high hex digit is shared within a group and
	 * the low digits count up inside it.
	 */
	public static final int		IDDK_DEV_OUTOFMEMORY					= 4097;
	public static final int		IDDK_DEV_NOT_ENOUGH_MEMORY				= 4098;
	public static final int		IDDK_DEV_INSUFFICIENT_BUFFER			= 4099;
	public static final int		IDDK_DEV_INVALID_LICENSE				= 4100;
	public static final int		IDDK_DEV_IO_FAILED						= 4101;
	public static final int		IDDK_DEV_MODULE_NOT_FOUND				= 4102;
	public static final int		IDDK_DEV_PROC_NOT_FOUND					= 4103;
	public static final int		IDDK_DEV_BAD_DATA						= 4104;
	public static final int		IDDK_DEV_FUNCTION_DISABLED				= 4105;
	public static final int		IDDK_DEV_LOCKED							= 4106;
	public static final int		IDDK_DEV_BUSY							= 4107;

	/**
	 * 4351 is 0x10FF, the top of the 0x10xx range, set apart from the sequential entries 4097 to
	 * 4107 above it.
	 */
	public static final int		IDDK_DEV_RUNTIME_EXCEPTION				= 4351;

	public static final int		IDDK_SEC_FAILED							= 8193;
	public static final int		IDDK_SEC_INIT_FAILED					= 8194;
	public static final int		IDDK_SEC_WRONG_PASSWORD					= 8195;
	public static final int		IDDK_SEC_BAD_LEN						= 8196;
	public static final int		IDDK_SEC_BAD_DATA						= 8197;
	public static final int		IDDK_SEC_BAD_ALG						= 8198;
	public static final int		IDDK_SEC_BAD_KEY						= 8199;
	public static final int		IDDK_SEC_BAD_SIG						= 8200;
	public static final int		IDDK_SEC_ENCRYPT_ERROR					= 8201;
	public static final int		IDDK_SEC_DECRYPT_ERROR					= 8202;
	public static final int		IDDK_SEC_IMPORT_ERROR					= 8203;
	public static final int		IDDK_SEC_EXPORT_ERROR					= 8204;
	public static final int		IDDK_SEC_KEYGEN_ERROR					= 8205;
	public static final int		IDDK_SEC_HASH_ERROR						= 8206;
	public static final int		IDDK_SEC_SIG_ERROR						= 8207;
	public static final int		IDDK_SEC_PRIVILEGE_RESTRICTED			= 8208;

	public static final int		IDDK_SE_NOT_INIT						= 12289;
	public static final int		IDDK_SE_NO_CAM							= 12290;
	public static final int		IDDK_SE_STARTSTOP_CAPTURE_FAILED		= 12291;
	public static final int		IDDK_SE_QM_FAILED						= 12292;
	public static final int		IDDK_SE_NO_FRAME_AVAILABLE				= 12293;
	public static final int		IDDK_SE_NO_QUALIFIED_FRAME				= 12294;
	public static final int		IDDK_SE_RIGHT_FRAME_UNQUALIFIED			= 12295;
	public static final int		IDDK_SE_LEFT_FRAME_UNQUALIFIED			= 12296;
	public static final int		IDDK_SE_COMPRESSION_FAILED				= 12297;

	public static final int		IDDK_GAL_NOT_INITIALIZED				= 16385;
	public static final int		IDDK_GAL_LOAD_FAILED					= 16386;
	public static final int		IDDK_GAL_EMPTY							= 16387;
	public static final int		IDDK_GAL_FULL							= 16388;
	public static final int		IDDK_GAL_ID_NOT_EXIST					= 16389;
	public static final int		IDDK_GAL_ID_NOT_ENOUGH_SLOT				= 16390;
	public static final int		IDDK_GAL_NOT_ENOUGH_SLOT				= 16391;
	public static final int		IDDK_GAL_ID_SLOT_FULL					= 16392;
	public static final int		IDDK_GAL_ENROLL_DUPLICATED				= 16393;

	public static final int		IDDK_TPL_UNAVAILABLE					= 20481;
	public static final int		IDDK_TPL_CORRUPTED						= 20482;
	public static final int		IDDK_TPL_GENERATION_FAILED				= 20483;
	public static final int		IDDK_TPL_COMPARISON_FAILED				= 20484;
	public static final int		IDDK_TPL_TYPE_INVALID					= 20485;

	public static final int		IDDK_ALG_VERSION_INVALID				= 24577;
	public static final int		IDDK_ALG_FAILED							= 24578;
	public static final int		IDDK_ALG_NOT_INIT						= 24579;

	/**
	 * 255 (0xFF) lies between the block 0 to 23 and the first 4096-based group, so it collides
	 * with none of them.
	 */
	public static final int		IDDK_UNEXPECTED_ERROR					= 255;

	/**
	 * Stores the int as given with no check against the constants, unlike IddkSleepCode, which
	 * rejects numbers outside its list.
	 */
	public IddkResult(int value) {
		super(value);
	}

	/**
	 * Leaves value at 0, which is IDDK_OK, through the implicit call to IddkValue().
	 */
	public IddkResult() {
	}

	/**
	 * Copies only the int from r; IddkValue reads r.value directly, so a null r throws
	 * NullPointerException.
	 */
	public IddkResult(IddkResult r) {
		super(r);
	}

	/**
	 * Returns the name of the constant whose number is stored, so new IddkResult(4107).toString()
	 * gives "IDDK_DEV_BUSY", where IddkValue.toString would give "4107".
	 */
	public String toString() {
		String strResult = "";
		// Switching on the int works because every constant is a compile-time constant; a newly
		// added code needs its own case here or it falls to default.
		switch (value) {
		case IDDK_OK:
			strResult = "IDDK_OK";
			break;
		case IDDK_FAILED:
			strResult = "IDDK_FAILED";
			break;
		case IDDK_DEVICE_NOT_FOUND:
			strResult = "IDDK_DEVICE_NOT_FOUND";
			break;
		case IDDK_DEVICE_OPEN_FAILED:
			strResult = "IDDK_DEVICE_OPEN_FAILED";
			break;
		case IDDK_DEVICE_NOT_OPEN:
			strResult = "IDDK_DEVICE_NOT_OPEN";
			break;
		case IDDK_DEVICE_ALREADY_OPEN:
			strResult = "IDDK_DEVICE_ALREADY_OPEN";
			break;
		case IDDK_DEVICE_ACCESS_DENIED:
			strResult = "IDDK_DEVICE_ACCESS_DENIED";
			break;
		case IDDK_TOO_MANY_OPEN_DEVICES:
			strResult = "IDDK_TOO_MANY_OPEN_DEVICES";
			break;
		case IDDK_DEVICE_IO_FAILED:
			strResult = "IDDK_DEVICE_IO_FAILED";
			break;
		case IDDK_DEVICE_IO_TIMEOUT:
			strResult = "IDDK_DEVICE_IO_TIMEOUT";
			break;
		case IDDK_DEVICE_IO_DATA_INVALID:
			strResult = "IDDK_DEVICE_IO_DATA_INVALID";
			break;
		case IDDK_UNSUPPORTED_IMAGE_FORMAT:
			strResult = "IDDK_UNSUPPORTED_IMAGE_FORMAT";
			break;
		case IDDK_MEMORY_ALLOCATION_FAILED:
			strResult = "IDDK_MEMORY_ALLOCATION_FAILED";
			break;
		case IDDK_INVALID_MEMORY:
			strResult = "IDDK_INVALID_MEMORY";
			break;
		case IDDK_INVALID_HANDLE:
			strResult = "IDDK_INVALID_HANDLE";
			break;
		case IDDK_INVALID_PARAMETER:
			strResult = "IDDK_INVALID_PARAMETER";
			break;
		case IDDK_AUTHEN_FAILED:
			strResult = "IDDK_AUTHEN_FAILED";
			break;
		case IDDK_NOT_ENOUGH_BUFFER:
			strResult = "IDDK_NOT_ENOUGH_BUFFER";
			break;
		case IDDK_VERSION_INCOMPATIBLE:
			strResult = "IDDK_VERSION_INCOMPATIBLE";
			break;
		case IDDK_THREAD_FAILED:
			strResult = "IDDK_THREAD_FAILED";
			break;
		case IDDK_UNSUPPORTED_COMMAND:
			strResult = "IDDK_UNSUPPORTED_COMMAND";
			break;
		case IDDK_IMAGE_CORRUPTED:
			strResult = "IDDK_IMAGE_CORRUPTED";
			break;
		case IDDK_WRONG_EYE_SUBTYPE:
			strResult = "IDDK_WRONG_EYE_SUBTYPE";
			break;
		case IDDK_UNKNOWN_DEVICE:
			strResult = "IDDK_UNKNOWN_DEVICE";
			break;

		// The cases follow the same groups as the constants, and gaps such as 4108 to 4350 have no
		// case.
		case IDDK_DEV_OUTOFMEMORY:
			strResult = "IDDK_DEV_OUTOFMEMORY";
			break;
		case IDDK_DEV_NOT_ENOUGH_MEMORY:
			strResult = "IDDK_DEV_NOT_ENOUGH_MEMORY";
			break;
		case IDDK_DEV_INSUFFICIENT_BUFFER:
			strResult = "IDDK_DEV_INSUFFICIENT_BUFFER";
			break;
		case IDDK_DEV_INVALID_LICENSE:
			strResult = "IDDK_DEV_INVALID_LICENSE";
			break;
		case IDDK_DEV_IO_FAILED:
			strResult = "IDDK_DEV_IO_FAILED";
			break;
		case IDDK_DEV_MODULE_NOT_FOUND:
			strResult = "IDDK_DEV_MODULE_NOT_FOUND";
			break;
		case IDDK_DEV_PROC_NOT_FOUND:
			strResult = "IDDK_DEV_PROC_NOT_FOUND";
			break;
		case IDDK_DEV_BAD_DATA:
			strResult = "IDDK_DEV_BAD_DATA";
			break;
		case IDDK_DEV_FUNCTION_DISABLED:
			strResult = "IDDK_DEV_FUNCTION_DISABLED";
			break;
		case IDDK_DEV_LOCKED:
			strResult = "IDDK_DEV_LOCKED";
			break;
		case IDDK_DEV_BUSY:
			strResult = "IDDK_DEV_BUSY";
			break;

		case IDDK_DEV_RUNTIME_EXCEPTION:
			strResult = "IDDK_DEV_RUNTIME_EXCEPTION";
			break;

		case IDDK_SEC_FAILED:
			strResult = "IDDK_SEC_FAILED";
			break;
		case IDDK_SEC_INIT_FAILED:
			strResult = "IDDK_SEC_INIT_FAILED";
			break;
		case IDDK_SEC_WRONG_PASSWORD:
			strResult = "IDDK_SEC_WRONG_PASSWORD";
			break;
		case IDDK_SEC_BAD_LEN:
			strResult = "IDDK_SEC_BAD_LEN";
			break;
		case IDDK_SEC_BAD_DATA:
			strResult = "IDDK_SEC_BAD_DATA";
			break;
		case IDDK_SEC_BAD_ALG:
			strResult = "IDDK_SEC_BAD_ALG";
			break;
		case IDDK_SEC_BAD_KEY:
			strResult = "IDDK_SEC_BAD_KEY";
			break;
		case IDDK_SEC_BAD_SIG:
			strResult = "IDDK_SEC_BAD_SIG";
			break;
		case IDDK_SEC_ENCRYPT_ERROR:
			strResult = "IDDK_SEC_ENCRYPT_ERROR";
			break;
		case IDDK_SEC_DECRYPT_ERROR:
			strResult = "IDDK_SEC_DECRYPT_ERROR";
			break;
		case IDDK_SEC_IMPORT_ERROR:
			strResult = "IDDK_SEC_IMPORT_ERROR";
			break;
		case IDDK_SEC_EXPORT_ERROR:
			strResult = "IDDK_SEC_EXPORT_ERROR";
			break;
		case IDDK_SEC_KEYGEN_ERROR:
			strResult = "IDDK_SEC_KEYGEN_ERROR";
			break;
		case IDDK_SEC_HASH_ERROR:
			strResult = "IDDK_SEC_HASH_ERROR";
			break;
		case IDDK_SEC_SIG_ERROR:
			strResult = "IDDK_SEC_SIG_ERROR";
			break;
		case IDDK_SEC_PRIVILEGE_RESTRICTED:
			strResult = "IDDK_SEC_PRIVILEGE_RESTRICTED";
			break;

		case IDDK_SE_NOT_INIT:
			strResult = "IDDK_SE_NOT_INIT";
			break;
		case IDDK_SE_NO_CAM:
			strResult = "IDDK_SE_NO_CAM";
			break;
		case IDDK_SE_STARTSTOP_CAPTURE_FAILED:
			strResult = "IDDK_SE_STARTSTOP_CAPTURE_FAILED";
			break;
		case IDDK_SE_QM_FAILED:
			strResult = "IDDK_SE_QM_FAILED";
			break;
		case IDDK_SE_NO_FRAME_AVAILABLE:
			strResult = "IDDK_SE_NO_FRAME_AVAILABLE";
			break;
		case IDDK_SE_NO_QUALIFIED_FRAME:
			strResult = "IDDK_SE_NO_QUALIFIED_FRAME";
			break;
		case IDDK_SE_RIGHT_FRAME_UNQUALIFIED:
			strResult = "IDDK_SE_RIGHT_FRAME_UNQUALIFIED";
			break;
		case IDDK_SE_LEFT_FRAME_UNQUALIFIED:
			strResult = "IDDK_SE_LEFT_FRAME_UNQUALIFIED";
			break;
		case IDDK_SE_COMPRESSION_FAILED:
			strResult = "IDDK_SE_COMPRESSION_FAILED";
			break;

		case IDDK_GAL_NOT_INITIALIZED:
			strResult = "IDDK_GAL_NOT_INITIALIZED";
			break;
		case IDDK_GAL_LOAD_FAILED:
			strResult = "IDDK_GAL_LOAD_FAILED";
			break;
		case IDDK_GAL_EMPTY:
			strResult = "IDDK_GAL_EMPTY";
			break;
		case IDDK_GAL_FULL:
			strResult = "IDDK_GAL_FULL";
			break;
		case IDDK_GAL_ID_NOT_EXIST:
			strResult = "IDDK_GAL_ID_NOT_EXIST";
			break;
		case IDDK_GAL_ID_NOT_ENOUGH_SLOT:
			strResult = "IDDK_GAL_ID_NOT_ENOUGH_SLOT";
			break;
		case IDDK_GAL_NOT_ENOUGH_SLOT:
			strResult = "IDDK_GAL_NOT_ENOUGH_SLOT";
			break;
		case IDDK_GAL_ID_SLOT_FULL:
			strResult = "IDDK_GAL_ID_SLOT_FULL";
			break;
		case IDDK_GAL_ENROLL_DUPLICATED:
			strResult = "IDDK_GAL_ENROLL_DUPLICATED";
			break;

		case IDDK_TPL_UNAVAILABLE:
			strResult = "IDDK_TPL_UNAVAILABLE";
			break;
		case IDDK_TPL_CORRUPTED:
			strResult = "IDDK_TPL_CORRUPTED";
			break;
		case IDDK_TPL_GENERATION_FAILED:
			strResult = "IDDK_TPL_GENERATION_FAILED";
			break;
		case IDDK_TPL_COMPARISON_FAILED:
			strResult = "IDDK_TPL_COMPARISON_FAILED";
			break;
		case IDDK_TPL_TYPE_INVALID:
			strResult = "IDDK_TPL_TYPE_INVALID";
			break;

		case IDDK_ALG_VERSION_INVALID:
			strResult = "IDDK_ALG_VERSION_INVALID";
			break;
		case IDDK_ALG_FAILED:
			strResult = "IDDK_ALG_FAILED";
			break;
		case IDDK_ALG_NOT_INIT:
			strResult = "IDDK_ALG_NOT_INIT";
			break;

		// The position of this case does not matter, since a switch matches by value and not by
		// the order of its labels.
		case IDDK_UNEXPECTED_ERROR:
			strResult = "IDDK_UNEXPECTED_ERROR";
			break;

		// Any number without a constant, for example 24, -1 or 4108, lands here; all of them give
		// the same text, so the raw number must be read with getValue.
		default:
			strResult = "Invalid value";
			break;
		}
		return strResult;
	}
}
