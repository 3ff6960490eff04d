/*
 * Holds one session record: a numeric id, a creation date kept as a local-date string, and four
 * mutable lists of seances, bilans, comments and form file names. The list-taking constructor
 * picks a fresh id, and the getters return the live lists, so callers edit them in place.
 */
package com.zalmetix.biostim.zdata;

import com.zalmetix.biostim.utils.TransientConfig;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;

public class Session {
    public int id;
    private String date;
    private final ArrayList<Seance> programmeBilan;
    private final ArrayList<Bilan> listBilans;
    private final ArrayList<String> listComments;
    private final ArrayList<String> listFichiersForm;


    /**
     * Sets id to one more than the highest id in sessions, e.g. ids 0, 3, 1 give 4; an empty list
     * leaves 0.
     */
    public Session(ArrayList<Session> sessions){
        super();
        programmeBilan = new ArrayList<>();
        listBilans = new ArrayList<>();
        listComments = new ArrayList<>();
        listFichiersForm = new ArrayList<>();

        id=0;
        for (Session session : sessions) {
            if (session.getId() >= this.id) {
                this.id = session.getId() + 1;
            }
        }

        // LocalDate.toString gives yyyy-MM-dd, taken in the system default zone.
        date = new Date().toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }
    public Session(){
        super();
        programmeBilan = new ArrayList<>();
        listBilans = new ArrayList<>();
        listComments = new ArrayList<>();
        listFichiersForm = new ArrayList<>();

        id=0;

        date = new Date().toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate(){
        return date;
    }

    public void setDate(String date){
        this.date = date;
    }

    public ArrayList<String> getComments(){
        return  listComments;
    }

    public ArrayList<String> getListForm() {
        return listFichiersForm;
    }

    public ArrayList<Seance> getListSeances() {
        return programmeBilan;
    }

    public ArrayList<Bilan> getListBilans() {
        return listBilans;
    }

    @Override
    public String toString() {
        // Passes the date to the "session_creation" translation key for display text.
        return TransientConfig.translate("session_creation", date);
    }

}
