/*
 * Looks up an Android resource id by reflection on the app's generated R class. It finds the
 * nested class named className and reads its static int field name. It returns 0 when the class or
 * field is missing, or when any exception occurs, and logs hints on failure.
 */
package com.tormerix.utils;

import android.content.Context;

import com.tormerix.log.LogUtil;

public class MResource {
	public static int getIdByName(Context context, String className, String name) {  
		String packageName = context.getPackageName();
		LogUtil.i(MResource.class, "packageName = " + packageName);
		LogUtil.i(MResource.class, packageName + "." + className + "." + name);
		Class r = null;  
		int id = 0;  
		try {  
			Class<?> aproot = Class.forName(packageName+".R");
			Class<?>[] classes = aproot.getClasses();  
			for( int index = 0; index < classes.length; index++ )  
			{  
				// Nested class names look like "pkg.R$layout", so the part after '$' is compared
				// with className.
				if( classes[ index ].getName().split( "\\$" )[ 1 ].equals( className ) )  
				{  
					r = classes[ index ];  
					break;
				}  
			}  

			if (r != null) {
				// The field is static, so the object passed to getInt is not used.
				id = r.getField(name).getInt(r);  
			}
		} catch (Exception e) {  
			LogUtil.e(MResource.class, "资源文件丢失，请确保R." + className + "." + name + "资源存在！");
			LogUtil.e(MResource.class, "sdk2.0.18版本以上扫码将尽量使用系统服务，请升级系统再试！");
			LogUtil.e(MResource.class, "如果使用sdk本地扫码服务，请确保sdk老版本中资源文件移植完全！");
		}  

		return id;  
	}  

}
