/*
 * Loads every extension registration file from the asset folder named by a string resource into
 * one ExtensionRegistry, shared through a lazily built singleton. The first call to getInstance
 * reads the folder and encoding resources, opens each asset whose name starts with the
 * registration prefix, and feeds it to the registry; later calls return the same loader whatever
 * context they pass. All the extension classes look up their points through getExtensionPoint on
 * this instance.
 */
package fox.ninetales.extension.loader;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import fox.base.ExtensionRegistry;
import fox.base.IExtensionPoint;
import fox.base.IllegalFormatException;
import fox.ninetales.R;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 扩展点装载器,单例
 * 负责读取assets配置文件，装载扩展点信息
 * @see ExtensionRegistry
 **/
public class ExtensionLoader {


    private static String EXTENSION_FILE_PREFIX = "fox_extension";

    private ExtensionRegistry extensionRegistry = new ExtensionRegistry();
    private static ExtensionLoader instance = null;

    private ExtensionLoader(Context context) throws Exception {
        String resourcePath = context.getResources().getString(R.string.fox_ninetales_metadata_dir);
        String encoding = context.getResources().getString(R.string.fox_ninetales_encoding);
        load(context, resourcePath, extensionRegistry, encoding);
    }

    /**
     * 单例
     */
    public synchronized static ExtensionLoader getInstance(Context context) throws Exception {
        // If the constructor throws, instance stays null, so the next call tries the whole load
        // again; the synchronized method keeps two threads from loading twice.
        if (instance == null) {
            instance = new ExtensionLoader(context);
        }
        return instance;
    }

    private void load(Context context, String resourcePath, ExtensionRegistry extensionRegistry, String encoding) throws IOException, XmlPullParserException, IllegalFormatException {
        AssetManager assetManager = context.getResources().getAssets();
        String[] resources = assetManager.list(resourcePath);
        for (int i = 0; i < resources.length; i++) {
            String resourceName = resources[i];
            // Only names beginning with the prefix are loaded, in the order the asset listing
            // returns them, so later files are added to the registry after earlier ones.
            if (resourceName.startsWith(EXTENSION_FILE_PREFIX)) {
                String fullPath = resourcePath + "/" + resourceName;
                Log.i("fox", String.format("加载扩展点注册文件[%s]", fullPath));
                InputStream inputStream = assetManager.open(fullPath);
                try {
                    extensionRegistry.load(inputStream, encoding);
                } finally {
                    inputStream.close();
                }
            }
        }
    }

    public IExtensionPoint getExtensionPoint(String extensionPointId) {
        return extensionRegistry.getExtensionPoint(extensionPointId);
    }
}//end class
