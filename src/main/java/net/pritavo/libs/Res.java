package net.pritavo.libs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/* multiple resource accessor */
public class Res {
    private static final String PackagePrefix = "net.pritavo.toybox_rhythmic";

    private static ArrayList<PkgRes> pkgres_ = new ArrayList<PkgRes>();
    
    private class PkgRes {
        /* private members */
        private Resources res_ = null;
        private String pkg_ = null;

        /* constructor */
        public PkgRes(){}

        /* constructor */
        public PkgRes(Context context){
            res_ = context.getResources();
            pkg_ = context.getPackageName();
        }

        /* constructor */
        public PkgRes(PackageManager pm, PackageInfo packageinfo){
            try{
                res_ = pm.getResourcesForApplication(packageinfo.packageName);
                pkg_ = packageinfo.packageName;
            }
            catch(PackageManager.NameNotFoundException e){}
        }

        /* getIdentifier: - returns 0 if no such resource found */
        public int getIdentifier(String name, String type){
            return res_.getIdentifier(name, type, pkg_);
        }

        /* getDrawable: - returns null if no such resource found */
        public Drawable getDrawable(String name){
            int id = res_.getIdentifier(name,"drawable", pkg_);
            if(id != 0){
                try{ return res_.getDrawable(id); }
                catch(Resources.NotFoundException e){}
            }
            return null;
        }

        /* getString: - returns null if not found */
        public String getString(String name){
            int id = res_.getIdentifier(name,"string", pkg_);
            if(id != 0){
                try{ return res_.getString(id); }
                catch(Resources.NotFoundException e){}
            }
            return null;
        }
    }

    /* constructor */
    public Res(Context context){
        pkgres_.add(new PkgRes(context));

        PackageManager pm = context.getPackageManager();
        for(PackageInfo p : pm.getInstalledPackages(0)){
            if(p.packageName.startsWith(PackagePrefix)){
                pkgres_.add(new PkgRes(pm,p));
            }
        }
    }

    /* getId: - returns 0 if no such resource found */
    public static int getId(String name){
        for(PkgRes pr : pkgres_){
            int result = pr.getIdentifier(name,"id");
            if(result!=0) return result;
        }
        return 0;
    }

    /* getId: - returns 0 if no such resource found */
    public static int getId(String name, String defType){
        for(PkgRes pr : pkgres_){
            int result = pr.getIdentifier(name,defType);
            if(result!=0) return result;
        }
        return 0;
    }

    /* getLayoutId: - returns 0 if no such resource found */
    public static int getLayoutId(String name){
        for(PkgRes pr : pkgres_){
            int result = pr.getIdentifier(name,"layout");
            if(result!=0) return result;
        }
        return 0;
    }

    /* getDrawable: - returns null if no such resource found */
    public static Drawable getDrawable(String name){
        for(PkgRes pr : pkgres_){
            Drawable result = pr.getDrawable(name);
            if(result!=null) return result;
        }
        return null;
    }

    /* getString: - returns the name itself if no such identifier */
    public static String getString(String name){
        for(PkgRes pr : pkgres_){
            String result = pr.getString(name);
            if(result!=null) return result;
        }
        return name;
    }
}
