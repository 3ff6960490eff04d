/*
 * Unticks checkVoie2, checkHistorique and checkAnimation on the parent controller for this
 * animation.
 */
package com.zalmetix.biostim.view.programme.bfb;

import com.zalmetix.biostim.graph.FxUtils;

public class AnimationBalance extends BiofeedbackAnimationSpecif {
    public AnimationBalance(BiofeedbackController parentController) {
        parentController.checkVoie2.setSelected(false);

        parentController.checkHistorique.setSelected(false);
        parentController.checkAnimation.setSelected(false);

        // Only checkAnimation is hidden; checkHistorique stays visible, so the user can tick it
        // again.
        FxUtils.setVisibility(parentController.checkAnimation, false);
    }

}
