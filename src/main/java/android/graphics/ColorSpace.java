/*
 * Declares a color space type whose get, equals and getId each throw NoClassDefFoundError when
 * called, while subclasses supply per-component value bounds and whether the gamut is wide.
 */
package android.graphics;

import android.annotation.NonNull;

public abstract class ColorSpace {
  @NonNull
  public static ColorSpace get(@NonNull Named name) {throw new NoClassDefFoundError();}

  @Override
  public boolean equals( Object other) {
    throw new NoClassDefFoundError();
  }

  public int getId() {throw new NoClassDefFoundError();}

  public abstract float getMinValue(int component)  ;
  public abstract float getMaxValue(int component)  ;
  public abstract boolean isWideGamut()  ;
}
