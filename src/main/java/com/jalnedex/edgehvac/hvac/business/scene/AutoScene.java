package com.jalnedex.edgehvac.hvac.business.scene;

import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;

/**
 * The default (intelligent) scene: the stored params as they are.
 */
public class AutoScene extends Scene {

    public AutoScene() {
        this(ReallinksEventBus.getCurrentModeType());
    }

    public AutoScene(ModeType mode) {
        super(SceneType.AUTO, mode);
    }
}
