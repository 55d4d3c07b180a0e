/*
 * Writes each log call's detail text as UTF-8 into its own cache file, but only when the recorder
 * enabled preference, read once when the shared instance is built, is true.
 */
package fox.core.recorder;

import fox.core.preference.ConfigPreference;
import fox.core.resource.FileAccessor;

import java.io.File;
import java.io.OutputStream;

public class Recorder
{
	private static Recorder instance=new Recorder();
	
	private boolean enabled=false;
	
	public static Recorder getInstance()
	{
		return instance;
	}
	
	private Recorder()
	{
		enabled=ConfigPreference.getInstance().getBoolean("recorder", "enabled",false);
	}
	
	public void log(String owner,String tag,Object detail)
	{
		if(!enabled)
			return;
		
		OutputStream os=null;
		
		try
		{
			// Slashes become dots so the owner cannot add directory levels to the file name.
			owner=owner.replace('/', '.');
			
			FileAccessor fa=FileAccessor.getInstance();
			
			File f=fa.getFile(String.format("localExtCache://recorder/%d_%s_%s.txt", System.currentTimeMillis(),owner,tag));
		
			os=fa.openRawOutputStream(f);
			
			// A null detail writes an empty file.
			String t=(detail==null)?"":detail.toString();
				
			os.write(t.getBytes("UTF-8"));
		}
		catch(Exception ex)
		{
			// recording failures are ignored
		}
		finally
		{
			try
			{
				// Closes the stream even after a failed write.
				if(os!=null)
					os.close();
			}
			catch(Exception ex)
			{
				
			}
		}
	}
}
