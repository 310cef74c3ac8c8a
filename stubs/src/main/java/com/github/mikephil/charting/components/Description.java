// Stand-in for MPAndroidChart (not served by a registry): chart description switch (not drawn).
package com.github.mikephil.charting.components;

/**
 * Never drawn here, though the library draws the description text.
 */
public class Description extends ComponentBase {
}
