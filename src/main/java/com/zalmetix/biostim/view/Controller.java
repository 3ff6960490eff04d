package com.zalmetix.biostim.view;

/** classe de base pour tous les controller */
public class Controller {
    /**
     * Kept public so callers can check whether a stimulation is running.
     */
    public boolean started;

    /**
     * Called once the view is loaded; subclasses do their setup here.
     */
    public void setMain()           {}

    public void pauseAction()       {}
    public void stopAction()        {}
    /**
     * Subclasses release timers and acquisitions here when the view closes.
     */
    public void exitAction()        {}

    public void aPlusAction()       {}
    public void aMoinsAction()      {}
    public void bPlusAction()       {}
    public void bMoinsAction()      {}

    public void a50()               {}
    public void a2()                {}
    public void b50()               {}
    public void b2()                {}

    public void updateAffichageStim()   {}

    public void setCalibre(int cal) {}

    /** affiche le taux de trames perdues dans le BioPod */
    public void updateAffPertes(float pertesInst, int tramesParCoupure) {}
}
