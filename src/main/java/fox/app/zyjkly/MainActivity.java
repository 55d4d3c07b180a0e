package fox.app.zyjkly;

import fox.core.preference.ConfigPreference;
import fox.core.resource.FileAccessor;
import fox.ninetales.app.FXActivity;

/**
 * The launcher: boots the framework and opens the main H5 app where the version release saves it.
 */
public class MainActivity extends FXActivity {

    @Override
    protected String getStartURL() {
        String root = FileAccessor.getInstance().getDefaultRoot();
        String h5Local = getResources().getString(R.string.fox_core_version_h5_local);
        String mainApp = ConfigPreference.getInstance().getString("web", "mainApp",
                getResources().getString(R.string.fox_ninetales_main_app_name));
        return "file://" + root + "/" + h5Local + "/" + mainApp + "/index.html";
    }
}
