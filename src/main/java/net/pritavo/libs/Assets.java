package net.pritavo.libs;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/* asset control */
public class Assets {
	/* private members */
	private static final String Tag = "<< Assets >>";
	private AssetManager am_ = null;
	private String dir_ = null;
	
	/* constructor */
	public Assets(Context ct){
		try {
			am_ = ct.getAssets();
			dir_ = ct.getPackageManager().getApplicationInfo(ct.getPackageName(),0).dataDir;
		} catch (Exception e) {
			e.printStackTrace();
			ErrorReport.e(Tag,e.getLocalizedMessage());
		}
	}

	/* constructor */
	public Assets(Context ct, String target_dir){
		am_ = ct.getAssets();
		dir_ = target_dir;
	}

	/* copy asset to internal storage, return localpath */
	public String get(String asset_filename){
		String localfilename = dir_+"/"+asset_filename;
		
		if(!new File(localfilename).exists()){
			InputStream is = null;
			OutputStream os = null;
			
			try{
				is = am_.open(asset_filename);
				new File(localfilename).getParentFile().mkdirs();
				os = new FileOutputStream(localfilename);
				byte[] buff = new byte[8192];
				int len = 0;
				while ((len = is.read(buff)) != -1)
					os.write(buff, 0, len);
			}
			catch(Exception e){
				e.printStackTrace();
				ErrorReport.e(Tag,e.getLocalizedMessage());
				// a partial copy would pass for a good one next time
				new File(localfilename).delete();
			}
			finally{
				try{
					if(is != null){
						is.close();
					}
					if(os != null){
						os.flush();
						os.close();
					}
				}
				catch(Exception e){
					e.printStackTrace();
					ErrorReport.e(Tag,e.getLocalizedMessage());
				}
			}
		}
		
		return localfilename;
	}

	/* find list of copied asset with extension, return localpathes*/
	public List<String> getByExtension(String path, String extension){
		List<String> result = new ArrayList<String>();
		try{
			for(String asset : am_.list(path)){
				if(asset.endsWith(extension)){
					/* list names the assets inside path */
					if(path.length() > 0) asset = path+"/"+asset;
					if(new File(dir_+"/"+asset).exists()){
						result.add(getFullPath(asset));
					}
					else{
						result.add(get(asset));
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			ErrorReport.e(Tag,e.getLocalizedMessage());
		}
			
		return result;
	}

	/* returns internal storage path (empty string if not found) */
	public String getFullPath(String asset_filename){
		String localfilename = dir_+"/"+asset_filename;
		if(new File(localfilename).exists()){
			return localfilename;
		}
		return "";
	}
	
	// show assets in the root asset directory.
	public void print(){
		try{
			for(String asset : am_.list(""))
				ErrorReport.d(Tag,asset);
		}
		catch(Exception e){
			e.printStackTrace();
			ErrorReport.e(Tag,e.getLocalizedMessage());
		}
	}
};
