package fox.app.zyjkly;

/**
 * The app's WeChat settings. APP_ID is the WeChat app id the app registers with; WXPayNative sets
 * it from each payment's appid, and no app id is known before.
 */
public class Constants {

    public static String APP_ID;
}
