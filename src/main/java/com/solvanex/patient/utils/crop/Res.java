/*
 * Exposes instances of the app's generated resource classes as static fields, so resource ids can
 * be reached through one holder.
 */
package com.solvanex.patient.utils.crop;

import com.solvanex.patient.R;

public class Res{
    public static final R.attr attr=new R.attr();
    public static final R.drawable drawable=new R.drawable();
    public static final R.id id=new R.id();
    public static final R.layout layout=new R.layout();
    public static final R.string string=new R.string();
}
