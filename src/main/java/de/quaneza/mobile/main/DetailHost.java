/*
 * Lets a screen take a Conductor controller and show it as its detail.
 */
package de.quaneza.mobile.main;

import com.bluelinelabs.conductor.Controller;

public interface DetailHost {
    void showDetail(Controller detailController);
}
