/*
 * Holds the shared constants through which a settings GUI and an audio-effect service talk to each
 * other. These cover stored-preference keys, sound and output mode numbers, message codes and the
 * keys of their data, algorithm parameter ids with value ranges, and preset file locations. Three
 * static helpers convert between a flat parameter id and a parametric-EQ band plus an offset
 * inside that band. calculatePeq2ParameterIndex encodes an id, getPeq2BandIndex and
 * getPeq2BandParameter decode one, and isPeq2Parameter uses both decoders to accept only ids
 * inside the band block. No mutable state is kept; every field is a final static constant.
 */
package com.priteza.maxxutil;

public class MaxxDefines
{
    /**
     * These strings are the keys settings are stored under, so changing a string value leaves any
     * settings saved under the old key unreadable.
     */
    public final static String KEY_PREFERENCE_SOUNDMODE = "value_sound_mode";
    public final static String KEY_PREFERENCE_INPUT_SOUNDMODE = "value_input_sound_mode";
    public final static String KEY_PREFERENCE_FORCED_OUTPUT_MODE = "value_forced_output_mode";
    public final static String KEY_PREFERENCE_IS_ENABLED = "value_is_enabled";
    public final static String KEY_PREFERENCE_IS_INPUT_ENABLED= "value_is_input_enabled";
    public final static String KEY_PREFERENCE_IS_SHOW_NOTIFICATION = "value_is_show_notification";
    /**
     * The key string differs from the constant's name; only the string reaches storage, so it has
     * to stay as it is if the constant is renamed.
     */
    public final static String KEY_PREFERENCE_OUTPUT_DEVICE_DETECTION_STATE = "value_is_jack_sense_enabled";
    public final static String KEY_PREFERENCE_IS_MAXXSENSE_ENABLED = "value_is_maxx_sense_enabled";
    public final static String KEY_PREFERENCE_IS_BANDWIDTH_EXTENSION_ENABLE = "value_is_bandwidth_extension_enabled";
    public final static String KEY_PREFERENCE_IS_MAXXNR_ENABLE = "value_is_maxxnr_enabled";
    public final static String KEY_PREFERENCE_PRESET_FILE = "value_presets_file";
    public final static String KEY_PREFERENCE_MPS_MD5_CAPTURE = "value_md5_capture_mps";
    public final static String KEY_PREFERENCE_MPS_MD5_RENDER = "value_md5_render_mps";

    /**
     * Sound modes are numbered from 0 to 6, and SOUNDMODE_DEFAULT aliases SOUNDMODE_MUSIC, so both
     * equal 2.
     */
    public final static int SOUNDMODE_RINGTONE = 0;
    public final static int SOUNDMODE_SPEECH = 1;
    public final static int SOUNDMODE_MUSIC = 2;
    public final static int SOUNDMODE_DEFAULT = SOUNDMODE_MUSIC;
    public final static int SOUNDMODE_MOVIE = 3;
    public final static int SOUNDMODE_GAMING = 4;
    public final static int SOUNDMODE_RECORDING = 5;
    public final static int SOUNDMODE_CUSTOM = 5;
    public final static int SOUNDMODE_OFF = 6;

    /**
     * Output modes are numbered from 0 to 5.
     */
    public final static int OUTPUTMODE_EARPIECE = 0;
    public final static int OUTPUTMODE_SPEAKER = 1;
    public final static int OUTPUTMODE_HEADPHONES = 2;
    public final static int OUTPUTMODE_BLUETOOTH = 3;
    public final static int OUTPUTMODE_EXTERNAL_SPEAKER = 4;
    public final static int OUTPUTMODE_SCREEN_CAST = 5;

    // preset tags
    public static final int NO_TAG = 0;
    public static final int MAX_TAG_NUMBER = 32;
    // special presets
    public static final int MODE_CURRENT = -1;
    /**
     * The special preset values are negative, so none of them can equal a sound mode number, which
     * runs from 0 to 6.
     */
    public static final int MODE_NULL = -2;
    public static final int MODE_ALL = -3;
    // smoothing mode states
    public static final int SMOOTHING_MODE_STATE_BEGIN = 1;
    public static final int SMOOTHING_MODE_STATE_END = 0;
    /**
     * A duration in milliseconds (60).
     */
    public final static int SMOOTHING_SLEEP_MS=60;
    /**
     * Smoothing mode types run from 0 to 3 and are a separate numbering from the BEGIN/END states
     * above.
     */
    public final static int SMOOTHING_MODE_TYPE_AUTO=0;
    public final static int SMOOTHING_MODE_TYPE_BYPASS=1;
    public final static int SMOOTHING_MODE_TYPE_OFFLOAD=2;
    public final static int SMOOTHING_MODE_TYPE_DOUBLE_BUFFERING=3;


    // MAXXEQ2 parameters
    public final static int MAXXEQ_NUM_OF_PEQ2_BANDS = 10;
    /**
     * This is the width of one band's block of parameter ids. The decoders divide by this value,
     * while calculatePeq2ParameterIndex multiplies by ALG_STEP_PER_BAND. Both must stay equal for
     * an id to round-trip.
     */
    public final static int MAXXEQ_BAND_PARAMETER_INTERVAL = 10;
    /**
     * Decodes the id into a band index and an in-band offset, then range-checks both. For example,
     * 67 gives band 2 and offset 7 (gain), so it is accepted. 40 gives offset 0, below
     * ALG_EQ2_BP_TYPE, so it is rejected. 139 gives band 9 and offset 9, so it is accepted. 145
     * gives band 10, so it is rejected.
     */
    public static boolean isPeq2Parameter(int Parameter )
    {
        int band_index = getPeq2BandIndex(Parameter);
        int peq_parameter = getPeq2BandParameter(Parameter);
        // The offset must lie between 5 (ALG_EQ2_BP_TYPE) and 9 (ALG_EQ2_BP_ACTIVE), and the band
        // between 0 and ALG_NUM_OF_PEQ2_BANDS-1. Ids below 40 therefore fail on the band, and
        // negative ids also fail on the offset because Java's % keeps the sign.
        if (peq_parameter > ALG_EQ2_BP_ACTIVE || peq_parameter < ALG_EQ2_BP_TYPE ||
                band_index > ALG_NUM_OF_PEQ2_BANDS-1 || band_index < 0)
            return false;

        return true;
    }
    /**
     * The remainder equals the offset inside a band only because ALG_MAAP_BAND_MIN (40) is a
     * multiple of 10. For example, 67 % 10 = 7, which is ALG_EQ2_BP_GAIN.
     */
    public static int getPeq2BandParameter(int Parameter)
    {
        return (Parameter % MAXXEQ_BAND_PARAMETER_INTERVAL);
    }
    public static int getPeq2BandIndex(int Parameter)
    {
        // Float division followed by floor rounds ids below 40 down to a negative band rather than
        // truncating to 0. For example, 35 gives floor(-0.5) = -1, while 67 gives floor(2.7) = 2.
        return (int)(Math.floor((Parameter-ALG_MAAP_BAND_MIN)/(float)MAXXEQ_BAND_PARAMETER_INTERVAL));
    }

    // message data keys
    public final static String MSG_DATA_STRING_MPS = "mps";
    public final static String MSG_DATA_STRING_MAXXSENSE_APPS = "maxxsense_apps";
    public final static String MSG_DATA_STRING_MAXXSENSE_APP = "maxxsense_app";
    public final static String MSG_DATA_STRING_ALG_TYPE = "alg_type";
    public final static String MSG_DATA_STRING_PARAMETER = "param";
    public final static String MSG_DATA_STRING_PARAMETER_COUNT = "param_count";
    public final static String MSG_DATA_STRING_PARAMETER_ARRAY = "param_array";
    public final static String MSG_DATA_STRING_VALUE = "value";
    public final static String MSG_DATA_STRING_VALUE_ARRAY = "value_array";
    public final static String MSG_DATA_STRING_ENABLED = "enabled";
    public final static String MSG_DATA_STRING_TAG = "tag";
    public final static String MSG_DATA_STRING_TAG_DISABLE = "tag_disable";
    public final static String MSG_DATA_STRING_OUTPUTMODE = "output_mode";
    public final static String MSG_DATA_STRING_BASE_OUTPUTMODE = "base_output_mode";
    public final static String MSG_DATA_STRING_CUSTOM_OUTPUTMODE = "custom_output_mode";
    public final static String MSG_DATA_STRING_SOUNDMODE = "sound_mode";
    public final static String MSG_DATA_STRING_ERROR_STRING = "error_string";
    public final static String MSG_DATA_STRING_FATAL_ERROR_PREFIX = "fatal error:";
    public final static String MSG_DATA_STRING_SMOOTHING_MODE_STATE = "smoothing_mode_state";
    public final static String MSG_DATA_STRING_SUPPORTED_SUBPRESET = "supported_subpreset";
    public final static String MSG_DATA_STRING_CUSTOM_OUTPUTMODE_STRING = "custom_output_mode_string";
    public final static String MSG_DATA_STRING_OUTPUTMODE_COUNT = "output_mode_count";
    public final static String MSG_DATA_STRING_OUTPUTMODE_NAMES  = "output_mode_names";
    public final static String MSG_DATA_STRING_OUTPUTMODE_VALUES  = "output_mode_values";
    public final static String MSG_DATA_STRING_OUTPUTMODE_NAME = "output_mode_name";
    public final static String MSG_DATA_STRING_CLEAR_BASE_PRESET = "clear_base_preset";

    // message to gui types
    public final static int MSG_TO_GUI_ACK_OK = 0; // gui <-> service messages
    /**
     * Codes sent to the GUI take every number from 0 to 19 exactly once. They overlap the
     * service-bound codes below, so the same integer means different things depending on which
     * side receives it.
     */
    public final static int MSG_TO_GUI_UPDATE_DATA_SET = 1; // all data must be updated
    public final static int MSG_TO_GUI_UPDATE_ENABLED = 2; // update maxx enabled state
    public final static int MSG_TO_GUI_UPDATE_MAXXSENSE_ENABLED = 3; // update maxxsense enabled state
    public final static int MSG_TO_GUI_UPDATE_NOTIFICATION_BAR_ENABLED = 4; // update maxx show notification
    public final static int MSG_TO_GUI_UPDATE_TCPIP_ENABLED = 5; // update maxx socket server enabled
    public final static int MSG_TO_GUI_UPDATE_RECORDING_ENABLED = 6; // update recording state
    public final static int MSG_TO_GUI_UPDATE_MAXXSENSE_DEFAULT_SOUNDMODE = 7; // update default sound mode
    public final static int MSG_TO_GUI_UPDATE_MAXXSENSE_CURRENT_APP = 8; // update the current running maxxsense app
    public final static int MSG_TO_GUI_UPDATE_MAXXSENSE_REGISTERED_APPS = 9; // update the registered maxxsense apps
    public final static int MSG_TO_GUI_OCCUR_ERROR=10;
    public final static int MSG_TO_GUI_UPDATE_MPS = 11;
    public final static int MSG_TO_GUI_BLUETOOTH_DEVICE_CHANGED = 12;
    public final static int MSG_TO_GUI_UPDATE_OUTPUT_DEVICE_DETECTION_STATE = 13;
    public final static int MSG_TO_GUI_UPDATE_ORIENTATION_ENABLED = 14;
    public final static int MSG_TO_GUI_UPDATE_OUTPUTMDE_NAME = 15;
    public final static int MSG_TO_GUI_UPDATE_SUPPORTED_SUBPRESET = 16;
    public final static int MSG_TO_GUI_UPDATE_TAG = 17;
    public final static int MSG_TO_GUI_UPDATE_SUPPORTED_TAG = 18;
    public final static int MSG_TO_GUI_UPDATE_SUPPORTED_OUTPUT_MODE_NAMES = 19;


    // message from gui types
    public final static int MSG_TO_SERVICE_REGISTER_MESSENGER = 0; // will register class messenger
    /**
     * Service-bound codes are listed out of order, but every number from 0 to 36 appears exactly
     * once, plus 1000 to 1007. A new code needs a number not already taken.
     */
    public final static int MSG_TO_SERVICE_UNREGISTER_MESSENGER = 1; // will un-register class messenger
    public final static int MSG_TO_SERVICE_REGISTER_CLIENT_DATA_SET = 2; // update the client data structures
    public final static int MSG_TO_SERVICE_PRESET_GET_ACTIVE = 8; // get active parameters
    public final static int MSG_TO_SERVICE_PRESET_GET_PARAMETER_ARRAY = 10; // get list of parameters
    public final static int MSG_TO_SERVICE_PRESET_SET_PARAMETER_ARRAY = 11; // set list of parameters
    public final static int MSG_TO_SERVICE_PRESET_RESET_PARAMETER_ARRAY = 14; // reset list of parameters
    public final static int MSG_TO_SERVICE_PRESET_RESET_PARAMETER = 13; // reset parameter
    public final static int MSG_TO_SERVICE_RESET_ALL_PARAMETERS =12; // reset all active preset changes and set active mode to default
    public static final int MSG_TO_SERVICE_PRESET_RESET_GUI_PARAMETERS = 31; // reset all gui parameters
    public final static int MSG_TO_SERVICE_PRESET_REQUEST_UPDATE_CLIENT = 3; // request updating the client
    public final static int MSG_TO_SERVICE_PRESET_SET_PARAMETER = 9; // set a parameter
    public final static int MSG_TO_SERVICE_SMOOTHING = 30;

    public final static int MSG_TO_SERVICE_GET_MPS = 16;
    public final static int MSG_TO_SERVICE_SET_MPS = 15;

    public final static int MSG_TO_SERVICE_SET_CUSTOM_OUTPUTMODE = 6;
    public final static int MSG_TO_SERVICE_SET_OUTPUTMODE = 5;
    public final static int MSG_TO_SERVICE_SET_SOUNDMODE = 7;
    public final static int MSG_TO_SERVICE_SAVE_PRESET = 17;
    public final static int MSG_TO_SERVICE_RESET_FACTORY_SETTINGS = 29;
    public final static int MSG_TO_SERVICE_SET_ENABLED = 4; // enable \ disable the library
    public final static int MSG_TO_SERVICE_GET_TCPIP_ENABLED = 1001;
    /**
     * In the 1000 block, each SET code is even and its GET partner is the next odd number, e.g.
     * 1000 and 1001.
     */
    public final static int MSG_TO_SERVICE_SET_TCPIP_ENABLED = 1000;
    public final static int MSG_TO_SERVICE_GET_RECORDING_ENABLED = 1003;
    public final static int MSG_TO_SERVICE_SET_RECORDING_ENABLED = 1002;
    // output device detection
    public final static int MSG_TO_SERVICE_GET_OUTPUT_DEVICE_DETECTION_STATE = 1005;
    public final static int MSG_TO_SERVICE_SET_OUTPUT_DEVICE_DETECTION_STATE = 1004;
    public final static int MSG_TO_SERVICE_GET_ORIENTATION_ENABLED = 1007;
    public final static int MSG_TO_SERVICE_SET_ORIENTATION_ENABLED = 1006;

    public final static int MSG_TO_SERVICE_SET_MAXXSENSE_ENABLED = 18;
    public final static int MSG_TO_SERVICE_GET_MAXXSENSE_ENABLED = 19;

    public final static int MSG_TO_SERVICE_SET_NOTIFICATION_BAR_ENABLED = 20;
    public final static int MSG_TO_SERVICE_GET_NOTIFICATION_BAR_ENABLED = 21;

    public final static int MSG_TO_SERVICE_SET_MAXXSENSE_DEFAULT_SOUNDMODE = 22;
    public final static int MSG_TO_SERVICE_GET_MAXXSENSE_DEFAULT_SOUNDMODE = 23;

    public final static int MSG_TO_SERVICE_SET_MAXXSENSE_APP = 24;
    public final static int MSG_TO_SERVICE_GET_MAXXSENSE_APPS = 25;
    public final static int MSG_TO_SERVICE_GET_MAXXSENSE_CURRENT_APP = 26;
    public final static int MSG_TO_SERVICE_EXPORT_MAXXSENSE_DATABASE = 27;
    public final static int MSG_TO_SERVICE_IMPORT_MAXXSENSE_DATABASE = 28;

    public final static int MSG_TO_SERVICE_SET_TAG = 32;
    public final static int MSG_TO_SERVICE_SET_TAG_EX = 33;
    public final static int MSG_TO_SERVICE_GET_TAG = 34;
    public final static int MSG_TO_SERVICE_GET_SUPPORTED_TAG = 35;
    public final static int MSG_TO_SERVICE_GET_SUPPORTED_OUTPUT_MODE_NAMES  = 36;

    public final static boolean MSG_SYNC = true; // send <-> receive
    public final static boolean MSG_ASYNC = false; // fire and forget

    public final static double ALG_PARAMETER_IS_ACTIVE = 1.;
    public final static double ALG_PARAMETER_IS_INACTIVE = 0.;

    public final static String ALG_TYPE_MAXXAUDIO3 = "MaxxAudio3";
    public final static String ALG_TYPE_MAXXVOICE3PROXY = "MaxxVoice3Proxy";
    public final static String ALG_TYPE_MAXXMOBILE2 = "MaxxMobile2";

    /**
     * With ALG_MAAP_BAND_MIN at 40, ten bands of ten ids each span ids 40 to 139. Of these, only
     * offsets 5 to 9 of each band (45–49, …, 135–139) pass isPeq2Parameter.
     */
    public final static int ALG_NUM_OF_PEQ2_BANDS = 10;
    public final static int ALG_STEP_PER_BAND = 10;
    public final static int ALG_MAAP_BAND_MIN = 40; // minimum parameter to get band
    public final static int ALG_MAAP_SYSTEM_TYPE = 0;
    public final static int ALG_MAAP_BYPASS_ALL = 1;
    public final static int ALG_MAAP_BALANCE = 3;
    /**
     * Each _MIN/_MAX pair gives the value range for the parameter id declared just before it. For
     * example, id 3 takes -100 to 100, and id 303 takes -60 to 12.
     */
    public final static int ALG_MAAP_BALANCE_MIN = -100;
    public final static int ALG_MAAP_BALANCE_MAX = 100;
    public final static int ALG_MAAP_MAXX_BASS_EFFECT = 4;
    public final static int ALG_MAAP_MAXX_BASS_EFFECT_MIN = 0;
    public final static int ALG_MAAP_MAXX_BASS_EFFECT_MAX = 100;

    public final static int ALG_MAAP_MAXX_BASS_ACTIVE = 6;
    public final static int ALG_MAAP_MAXX_HF_EFFECT = 7;
    public final static int ALG_MAAP_MAXX_HF_EFFECT_MIN = 0;
    public final static int ALG_MAAP_MAXX_HF_EFFECT_MAX = 100;

    public final static int ALG_MAAP_MAXX_HF_ACTIVE = 9;
    public final static int ALG_MAAP_MAXX_3D_EFFECT = 10;
    public final static int ALG_MAAP_MAXX_3D_EFFECT_MIN = 0;
    public final static int ALG_MAAP_MAXX_3D_EFFECT_MAX = 100;
    public final static int ALG_MAAP_MAXX_3D_ACTIVE = 13;
    public final static int ALG_MAAP_IVOLUME_GAIN = 14;
    public final static int ALG_MAAP_IVOLUME_GAIN_MIN = 0;
    public final static int ALG_MAAP_IVOLUME_GAIN_MAX = 20;

    public final static int ALG_MAAP_IVOLUME_ACTIVE = 20;
    /**
     * Id 39 sits one below the band block, so isPeq2Parameter rejects it: (39-40)/10 floors to
     * band -1.
     */
    public final static int ALG_MAAP_IPEQ_2_ACTIVE = 39;
    /**
     * Ids from 150 upward lie past the band block. For example, 151 decodes to band floor(111/10)
     * = 11, which isPeq2Parameter rejects.
     */
    public final static int ALG_MAAP_CENTER_ACTIVE = 150;
    public final static int ALG_MAAP_CENTER_GAIN_CENTER = 151;
    public final static int ALG_MAAP_CENTER_GAIN_CENTER_MIN = 0;
    public final static int ALG_MAAP_CENTER_GAIN_CENTER_MAX = 100;

    public final static int ALG_MAAP_CENTER_GAIN_LEFTRIGHT = 152;
    public final static int ALG_MAAP_EXCITER_ACTIVE = 301;

    public final static int ALG_MAAP_EXCITER_WET_GAIN = 303;
    public final static int ALG_MAAP_EXCITER_WET_GAIN_MIN = -60;
    public final static int ALG_MAAP_EXCITER_WET_GAIN_MAX = 12;

    public final static int ALG_MAAP_MAXX_NR_ACTIVE = 305;

    //calculate the parameter index for a specific peq-2 band
    public static int calculatePeq2ParameterIndex(int band_index, int band_parameter_index)
    {
        // For example, band 2 with offset 7 gives 40 + 20 + 7 = 67. No range is checked here, so
        // band 10 gives 147, an id that isPeq2Parameter rejects.
        return (ALG_MAAP_BAND_MIN + band_index * ALG_STEP_PER_BAND + band_parameter_index);
    }
    /**
     * Per-band offsets added by calculatePeq2ParameterIndex; isPeq2Parameter accepts offsets from
     * this value (5) up to ALG_EQ2_BP_ACTIVE (9).
     */
    public final static int ALG_EQ2_BP_TYPE = 5;
    /**
     * The TYPE_* numbers 0 to 4 are not in-band offsets, since any offset in that range fails
     * isPeq2Parameter.
     */
    public final static int ALG_EQ2_BP_TYPE_BELL = 0;
    public final static int ALG_EQ2_BP_TYPE_LOW_SHELF= 1;
    public final static int ALG_EQ2_BP_TYPE_HIGH_SHELF = 2;
    public final static int ALG_EQ2_BP_TYPE_LOW_PASS = 3;
    public final static int ALG_EQ2_BP_TYPE_HIGH_PASS = 4;
    public final static int ALG_EQ2_BP_FREQ = 6;
    public final static int ALG_EQ2_BP_GAIN = 7;

    public final static int ALG_EQ2_BP_Q = 8;

    public final static int ALG_EQ2_BP_ACTIVE = 9;

    /**
     * Preset file locations: the assets path is relative, while the vendor and system paths are
     * absolute and end in a slash, so a file name from below can be appended directly.
     */
    public final static String MPS_ASSETS_LOCATION = "assets/"; // from assets
    public final static String MPS_VENDOR_ETC_LOCATION = "/vendor/etc/"; // from vendor
    public final static String MPS_SYSTEM_ETC_LOCATION = "/system/etc/"; // from system

    public final static String MPS_DEFAULT_NAME = "default.mps";
    public final static String MPS_CAPTURE_NAME = "presetinput.mps";
    public final static String MPS_RENDER_NAME = "presetoutput.mps";
}
