/*
 * Starts the boot steps registered through BootExtension and stops them again in reverse order.
 * load builds one instance per entry through ObjectFactory, hands each a share of the overall
 * progress and starts it at once in list order; completion is reported through those progress
 * contexts to the BootHandler, not by load itself. Any exception while loading goes to
 * onBootException instead.
 */
package fox.ninetales.app;

import android.content.Context;
import android.util.Log;

import fox.ninetales.FXBoot;
import fox.ninetales.FXInterface;
import fox.ninetales.FXProgressContext;
import fox.ninetales.app.handler.BootHandler;
import fox.ninetales.extension.BootEntry;
import fox.ninetales.extension.BootExtension;
import fox.ninetales.prototype.ObjectFactory;
import fox.ninetales.prototype.Scope;

import java.util.ArrayList;
import java.util.List;

public class BootManager {


    private BootExtension bootExtension;

    private List<FXBoot> boots;

    public BootManager(Context context) throws Exception{
        bootExtension = new BootExtension(context);
        boots = new ArrayList<>();
    }
    public void load(FXInterface fxInterface, final BootHandler bootHandler){
        try{
            ObjectFactory objectFactory = ObjectFactory.getInstance();
            List<BootEntry> bootEntries = bootExtension.get();
            int bootEntriesSize = bootEntries.size();
            // With no entries, boot completes at once with a single SUCCESS status at rate 100.
            if(bootEntriesSize == 0){
                bootHandler.onBootFinished(new FXProgressContext.Status[]{
                        FXProgressContext.Status.SUCCESS
                },100);
                return;
            }
            MainProgressContext mainProgressContext = new MainProgressContext(bootHandler);
            // distribute returns one context per entry, index-aligned with bootEntries.
            FXProgressContext[] progressContexts = mainProgressContext.distribute(bootEntriesSize);
            for(int i = 0; i < bootEntriesSize; i++){
                FXBoot boot = (FXBoot) objectFactory.get(bootEntries.get(i).getClazz(), Scope.prototype);
                boots.add(boot);
                boot.start(fxInterface, progressContexts[i]);
            }
        }catch (Exception e){
            String error = e.getMessage();
            Log.e("fox",error,e);
            bootHandler.onBootException(error);
        }
    }

    public void unload(FXInterface fxInterface){
        int size = boots.size();
        for(int i = size - 1; i >= 0; i--){
            try {
                boots.get(i).stop(fxInterface);
            }catch (Exception e){
                Log.e("fox",e.getMessage(),e);
            }
        }
    }
}
