/*
 * A form that collects a player name and email, records the current score in the local top-five
 * table and submits it over HTTP on a background thread. On OK the score is merged into the game
 * screen's scores and names arrays, serialised with separator characters and stored as record 1 of
 * the DDBB record store. A new form then runs the upload and shows its progress. loadSaveData
 * reads that record back into saveData and writes a default when the store is empty. run returns
 * the display to the game canvas with the game screen in state 2 whether the upload succeeds or
 * fails.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ScoreSubmitForm extends Form implements Runnable, CommandListener {
    private static UraniumIncMIDlet midlet;
    /**
     * Static, so every form instance saves and uploads the same value.
     */
    static int score = 0;
    private int responseCode;
    private HttpConnection connection;
    private static RecordStore gameRecordStore;
    /**
     * Serialised save string, replaced by loadSaveData or saveScore.
     */
    static String saveData = "0%A!B";
    private TextField nameField;
    private TextField emailField;
    private Command cancelCommand;
    private Command okCommand;
    private Thread submitThread;

    /**
     * Both fields start as a single space and are overwritten with the stored name and email when
     * those are non-null. The worker thread is created here but only started by startSubmit.
     */
    public ScoreSubmitForm() {
        super("Submit Your Score");
        midlet = UraniumIncMIDlet.instance;
        this.okCommand = new Command("OK", Command.SCREEN, 1);
        this.cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        this.nameField = new TextField("Name:", " ", 15, TextField.ANY);
        this.emailField = new TextField("Email:", " ", 30, TextField.ANY);
        if (UraniumIncMIDlet.playerName != null) {
            this.nameField.setString(UraniumIncMIDlet.playerName);
        }

        if (UraniumIncMIDlet.email != null) {
            this.emailField.setString(UraniumIncMIDlet.email);
        }

        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.append(this.nameField);
        this.append(this.emailField);
        this.submitThread = new Thread(this);
        this.setCommandListener(this);
    }

    /**
     * Thread.start throws IllegalThreadStateException if called twice on the same form.
     */
    public final void startSubmit() {
        this.submitThread.start();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            UraniumIncMIDlet.playerName = this.nameField.getString();
            UraniumIncMIDlet.email = this.emailField.getString();
            // An empty name or email keeps this form open and appends a prompt.
            if (UraniumIncMIDlet.playerName.equals("") || UraniumIncMIDlet.playerName == null || UraniumIncMIDlet.email.equals("") || UraniumIncMIDlet.email == null) {
                this.append("Please fill in name and e-mail\n");
                return;
            }

            // Saves locally first, then hands the upload to a fresh form shown in place of this
            // one; its run starts at once, without startSubmit.
            this.saveScore();
            this.append("Name:" + UraniumIncMIDlet.playerName + "\nEmail: " + UraniumIncMIDlet.email + "\nScore: " + score + "\n");
            midlet.submitForm = new ScoreSubmitForm();
            new Thread(midlet.submitForm).start();
            UraniumIncMIDlet.display.setCurrent(midlet.submitForm);
        } else if (command == this.cancelCommand) {
            UraniumIncMIDlet.gameScreen.state = 2;
            UraniumIncMIDlet.display.setCurrent(UraniumIncMIDlet.gameCanvas);
        }

    }

    /**
     * Walks the five slots from first to last. At the first slot whose score is lower than the new
     * one, the new entry takes it and the displaced entry carries on down, so the old fifth entry
     * falls off. Ties do not displace. Example: 90,70,50,30,10 with 60 becomes 90,70,60,50,30.
     */
    public final void saveScore() {
        System.out.println("saveGame is called...");
        int newScore = score;
        String newName = UraniumIncMIDlet.playerName;

        // insert the score into the top five, shifting lower entries down
        for (int i = 0; i < 5; ++i) {
            if (UraniumIncMIDlet.gameScreen.scores[i] < newScore) {
                int oldScore = UraniumIncMIDlet.gameScreen.scores[i];
                UraniumIncMIDlet.gameScreen.scores[i] = newScore;
                newScore = oldScore;
                String oldName = UraniumIncMIDlet.gameScreen.names[i];
                UraniumIncMIDlet.gameScreen.names[i] = newName;
                newName = oldName;
            }
        }

        // Layout: each names[i] is followed by its own separator (@, *, ^, ), #), then scores[i]
        // and another separator (/, ~, (, !, %), then the player name, '&', email, '$', country
        // and a closing '+'. The default string in loadSaveData follows this layout.
        saveData = new StringBuffer(String.valueOf(UraniumIncMIDlet.gameScreen.names[0])).append("@")
                .append(UraniumIncMIDlet.gameScreen.scores[0]).append("/").append(UraniumIncMIDlet.gameScreen.names[1])
                .append("*").append(UraniumIncMIDlet.gameScreen.scores[1]).append("~")
                .append(UraniumIncMIDlet.gameScreen.names[2]).append("^").append(UraniumIncMIDlet.gameScreen.scores[2])
                .append("(").append(UraniumIncMIDlet.gameScreen.names[3]).append(")")
                .append(UraniumIncMIDlet.gameScreen.scores[3]).append("!").append(UraniumIncMIDlet.gameScreen.names[4])
                .append("#").append(UraniumIncMIDlet.gameScreen.scores[4]).append("%").append(UraniumIncMIDlet.playerName)
                .append("&").append(UraniumIncMIDlet.email).append("$").append(UraniumIncMIDlet.country).append("+")
                .toString();

        try {
            byte[] record;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // writeUTF adds a 2-byte length prefix, which the readUTF in loadSaveData expects.
                out.writeUTF(saveData);
                record = bytes.toByteArray();
                out.close();
            } catch (IOException e) {
                throw new RecordStoreException();
            }

            gameRecordStore = RecordStore.openRecordStore("DDBB", true);
            // Overwrites record 1; if that record does not exist, the RecordStoreException is
            // swallowed and nothing is saved.
            gameRecordStore.setRecord(1, record, 0, record.length);

            closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Opens or creates the store. An empty store gets a default save string with five zero scores
     * as its first record, ID 1. Otherwise record 1 is decoded into saveData, and an empty string
     * is replaced by the same default.
     */
    static void loadSaveData() {
        System.out.println("getRecord called...");

        try {
            gameRecordStore = RecordStore.openRecordStore("DDBB", true);
            if (gameRecordStore.getNumRecords() == 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);

                try {
                    byte[] record;
                    try {
                        saveData = "A@0/B*0~C^0(D)0!E#0%&$+";
                        out.writeUTF(saveData);
                        record = bytes.toByteArray();
                        out.close();
                    } catch (IOException e) {
                        System.out.println(e);
                        throw new RecordStoreException();
                    }

                    gameRecordStore.addRecord(record, 0, record.length);
                } catch (RecordStoreException e) {
                    closeRecordStore();
                    System.out.println(e);
                }
            } else {
                byte[] record;
                if ((record = gameRecordStore.getRecord(1)) != null) {
                    try {
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                        saveData = in.readUTF();
                        System.out.println("saveData=" + saveData);
                        in.close();
                        if (saveData.equals("")) {
                            saveData = "A@0/B*0~C^0(D)0!E#0%&$+";
                        }
                    } catch (IOException e) {
                    }
                }
            }
        } catch (RecordStoreException e) {
            System.out.println(e);
        }

        closeRecordStore();
    }

    /**
     * Nulls the reference after closing, so repeated calls do nothing.
     */
    private static void closeRecordStore() {
        if (gameRecordStore != null) {
            try {
                gameRecordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }

            gameRecordStore = null;
        }

    }

    /**
     * Shows a wait message and sends the name (spaces turned into underscores), score, email and
     * country as query parameters; getResponseCode makes the request. On success the form is
     * emptied and OK removed; on failure it shows a failure line. The finally block closes the
     * connection and always returns to the game canvas in state 2.
     */
    public final void run() {
        this.append("Please wait while retrieving online scores...");

        try {
            System.out.println("midlet.newlyname=" + UraniumIncMIDlet.playerName);
            System.out.println("midlet.newlycountry=" + UraniumIncMIDlet.country);
            System.out.println("midlet.newlyemai=" + UraniumIncMIDlet.email);

            this.connection = (HttpConnection) Connector.open("http://www.scoreboard.example/backend/scoresubmission.asp?game=UraniumInc&name=" + UraniumIncMIDlet.playerName.replace(' ', '_') + "&score=" + score + "&series=N60" + "&email=" + UraniumIncMIDlet.email + "&country=" + UraniumIncMIDlet.country);
            this.responseCode = this.connection.getResponseCode();
            System.out.println("xxxxxxxxxxxxx:" + this.responseCode);

            // Deletes from the end so the remaining indices stay valid.
            while (this.size() > 0) {
                this.delete(this.size() - 1);
            }

            this.removeCommand(this.okCommand);
        } catch (Exception e) {
            e.printStackTrace();

            while (this.size() >= 1) {
                this.delete(this.size() - 1);
            }

            this.append("Connection Failed\n");
        } finally {
            if (this.connection != null) {
                try {
                    this.connection.close();
                } catch (IOException e) {
                }
            }

            UraniumIncMIDlet.gameScreen.state = 2;
            System.gc();
            UraniumIncMIDlet.display.setCurrent(UraniumIncMIDlet.gameCanvas);
        }

    }
}
