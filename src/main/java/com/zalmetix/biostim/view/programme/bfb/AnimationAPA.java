/*
 * Resets the parent controller's checkboxes for this animation: checkVoie2, checkHistorique and
 * checkAnimation are unticked first.
 */
package com.zalmetix.biostim.view.programme.bfb;

import com.zalmetix.biostim.graph.FxUtils;

public class AnimationAPA extends BiofeedbackAnimationSpecif {
    public AnimationAPA(BiofeedbackController parentController) {
        parentController.checkVoie2.setSelected(false);

        parentController.checkHistorique.setSelected(false);
        parentController.checkAnimation.setSelected(false);

        // Both the history and animation boxes are hidden after being unticked, so the user cannot
        // tick them again.
        FxUtils.setVisibility(parentController.checkAnimation, false);
        FxUtils.setVisibility(parentController.checkHistorique, false);
    }

}
