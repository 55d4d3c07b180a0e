/*
 * Carries one plugin result to JavaScript: a status code, a keep-callback flag, the callback id
 * and a data payload. wrapData wraps the payload in a JSON object that tags its kind with a
 * two-character type code. getEncodeData then serialises and quotes it once and caches the string.
 * FXCallbackContext creates these and passes them to the bridge.
 */
package fox.ninetales;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plugin result that is sent to the JavaScript thread via the FXPlugin Callback mechanism.
 */
public class FXPluginResult {

    /**
     * Two-character codes written under the "type" key by wrapData, so the receiving side can tell
     * how to read "data".
     */
    public enum DataType {
      StringType("00"),
      NumberType("01"),
      BooleanType("02"),
      JsonType("03"),
      NullType("04"),
      OtherType("99");

      private final String val;

      private DataType(String val) {
        this.val = val;
      }

      public String value() {
        return this.val;
      }
    }

    public enum Status {
        NO_RESULT(-1),
        SUCCESS(0),
        CANCEL(1),
        ERROR(2);

        private final int val;

        private Status(int val) {
            this.val = val;
        }

        public int value() {
            return this.val;
        }

        /**
         * Any value other than -1, 0 or 1 maps to ERROR; for example, parse(7) returns ERROR.
         */
        public static Status parse(int value) {
            if(value == NO_RESULT.val) {
                return NO_RESULT;
            } else if(value == SUCCESS.val) {
                return SUCCESS;
            } else if(value == CANCEL.val) {
                return CANCEL;
            } else {
                return ERROR;
            }
        }
    }

    private Status status;
    private String encodeData;
    private Object data;

    private boolean keepCallback = false;

    /**
     * Package-private, so code in fox.ninetales can read or set it without the getter.
     */
    String callbackId;

    /**
     * INTERNAL: Get the callback ID.
     *
     * @return the callback id
     */
    public String getCallbackId() {
        return callbackId;
    }


    public FXPluginResult(boolean keepCallback, String callbackId, Status status, Object data) {
        this.keepCallback = keepCallback;
        this.callbackId = callbackId;
        this.status = status;
        this.data = data;
    }


    public static JSONObject wrapData(Object obj) {

        try {

            // Null is wrapped without a "data" key, as {"type":"04"}.
            if(obj == null) {
                JSONObject wrapObj = new JSONObject();
                wrapObj.put("type", DataType.NullType.value());
                return wrapObj;
            }

            DataType dataType;
            Class clazz = obj.getClass();

            // Checks compare exact classes, so a JSONObject subclass or a Number type not listed
            // here, such as BigDecimal, falls to OtherType, while any CharSequence counts as a
            // string.
            if(byte.class == clazz || Byte.class == clazz) {
                dataType = DataType.NumberType;
            } else if(short.class == clazz || Short.class == clazz) {
                dataType = DataType.NumberType;
            } else if(int.class == clazz || Integer.class == clazz) {
                dataType = DataType.NumberType;
            } else if(long.class == clazz || Long.class == clazz) {
                dataType = DataType.NumberType;
            } else if(float.class == clazz || Float.class == clazz) {
                dataType = DataType.NumberType;
            } else if(double.class == clazz || Double.class == clazz) {
                dataType = DataType.NumberType;
            } else if(char.class == clazz || Character.class == clazz) {
                dataType = DataType.StringType;
            } else if(CharSequence.class.isAssignableFrom(clazz)) {
                dataType = DataType.StringType;
            } else if(boolean.class == clazz || Boolean.class == clazz) {
                dataType = DataType.BooleanType;
            } else if(JSONObject.class == clazz || JSONArray.class == clazz) {
                dataType = DataType.JsonType;
            } else {
                dataType = DataType.OtherType;
            }

            JSONObject wrapObj = new JSONObject();
            wrapObj.put("type", dataType.value());
            wrapObj.put("data", obj);

            return wrapObj;

        } catch(Exception e) {
            Log.e("fox", e.getMessage(), e);
        }
        // If wrapping throws, the caller gets an empty JSON object with no type key.
        return new JSONObject();
    }

    public Status getStatus() {
        return status;
    }

    public Object getData() {
        return data;
    }

    public String getEncodeData() {

        // The encoding is computed once and cached, so a mutable payload changed after the first
        // call is not re-encoded.
        if(encodeData != null) {
            return encodeData;
        }

        // Example: data "hi" wraps to an object with type "00" and data "hi", and quote turns its
        // text into a single JSON string literal with the inner quotes escaped.
        encodeData = JSONObject.quote(wrapData(data).toString());

        return encodeData;
    }

    /**
     * Whether the JavaScript callback is kept for further results.
     */
    public boolean isKeepCallback() {
        return this.keepCallback;
    }


}
