/*
 * Shows a paged dialog of account names in one column of ten rows, with a text field that filters
 * them by prefix, an avatar, and a three-position slider that marks the typed account as ignored
 * (0), neutral (1) or VIP (2). setAccounts fills and orders the lists, loads the first page and
 * only then sets initialized; until then the field, the slider and the page buttons ignore input.
 * loadPage rebuilds currentPage, and each Recipient constructor writes itself into the next row
 * using the shared counter cpt. onShow builds the frames, layer and buttons, and onHide removes
 * them and frees the avatar texture.
 */
package net.valrofen;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.Browsable;
import net.ce.gfx.GCol;
import net.ce.gfx.GFrame;
import net.ce.gfx.GLayer;
import net.ce.gfx.GTexture;
import net.britenix.util.StringUtil;
import net.valrofen.gui.ClickableLabel;
import net.valrofen.gui.TextFieldHandler;
import net.valrofen.gui.VKeyBoard;

public abstract class RecipientGrid extends BrowsableDialog
{
    /**
     * Set true at the end of onShow and false in onHide.
     */
    public static boolean displayed;

    /**
     * Assigned in the constructor, so it refers to the most recently built grid.
     */
    public static volatile RecipientGrid instance;

    private GLayer dlglayer;
    private List<String> ignored;

    /**
     * Indexed [column][row]; loadPage allocates it as 1 x 10 before creating Recipients, and it
     * starts as 0 x 0 so removePageActors does nothing before the first load.
     */
    Recipient[][] currentPage;

    byte page;
    volatile boolean initialized;

    private final byte MATRIX_WIDTH;
    private final byte MATRIX_HEIGHT;
    private final byte pageSize;
    /**
     * Row that the next Recipient constructor will occupy; reset to 0 before each page is built.
     */
    private byte cpt;
    /**
     * Used with matches(), so the whole input must be word characters for the typed value to be
     * used as the filter prefix.
     */
    private Pattern TXTPAT;
    private byte numOfPage;
    private List<String> clanMembers;
    private List<String> accounts;
    /**
     * Unfiltered copy taken in setAccounts; format always filters from this list, never from the
     * current page list.
     */
    private List<String> allAccounts;
    private List<String> vips;
    private List<String> offLineVips;
    private List<String> offLineIgnored;
    /**
     * Reused on every keystroke; after format runs, accounts is this same list object, so clearing
     * it also empties accounts until it is refilled.
     */
    private List<String> filtered;

    BrowsableIconButton next;
    BrowsableIconButton previous;
    private Label position;

    Label.LabelStyle vipStyle;
    Label.LabelStyle banStyle;

    private BrowsableSlider status;
    private Label vip;
    TextFieldHandler account;
    private Avatar avatar;

    private String header;
    private GFrame listF;
    private GFrame recicient;
    private GFrame ButtonF;


    public RecipientGrid(int x, int y, GUI container, GLayer underLayer,
                         String choice1, String choice2, Label.LabelStyle vipStyle, Label.LabelStyle banStyle) {
        super(x, y, container, underLayer, choice1, choice2, "");

        currentPage = new Recipient[0][0];
        page = 0;
        initialized = false;

        MATRIX_WIDTH = 1;
        MATRIX_HEIGHT = 10;
        pageSize = 10;
        cpt = 0;
        TXTPAT = Pattern.compile("\\w+$");

        numOfPage = 1;
        clanMembers = new ArrayList<String>(20);
        accounts = new ArrayList<String>(0);
        allAccounts = new ArrayList<String>();
        vips = new ArrayList<String>(0);
        offLineVips = new ArrayList<String>();
        offLineIgnored = new ArrayList<String>();
        filtered = new ArrayList<String>();
        next = null;
        previous = null;
        position = new Label("1 / 1", GUI.skin);

        this.vipStyle = vipStyle;
        this.banStyle = banStyle;

        RecipientGrid.instance = this;

        // Slider positions map to 0 ignored, 1 neutral and 2 VIP, as read by updateStatusLabel.
        status = (new BrowsableSlider((byte) 3) {

            @Override
            public Browsable goUp() {
                return account;
            }

            @Override
            public Browsable goRight() {
                return next;
            }

            @Override
            public Browsable goLeft() {
                return goPage();
            }

            @Override
            public Browsable goDown() {
                return RecipientGrid.this;
            }

            @Override
            public boolean action() {
                boolean result = false;

                // A change is applied only for a name present in the current list, not starting
                // with "@", and not the logged-in user; otherwise the slider snaps back to neutral
                // and the label is cleared.
                if (initialized) {
                    if (find(account.getText()) && !account.getText().equals(Client.instance.user)) {
                        result = updateStatusLabel(true);
                    } else {
                        this.setValue(1);
                        vip.setText("");
                        this.lastVal = 1;
                    }
                } else {
                    this.lastVal = 1;
                }

                return result;
            }
        });

        status.lastVal = 1;
        vip = new Label(GUI.skin);
        // format runs on each edit of the field; it rebuilds the filtered list and resets the view
        // to page 0.
        account = new TextFieldHandler(false) {
            @Override
            public String format(String value) {
                if (initialized) {
                    String val = value;
                    filtered.clear();

                    // If the new value has a non-word character, the prefix falls back to the
                    // field's current text.
                    if (!TXTPAT.matcher(value).matches()) {
                        val = account.getText();
                    }

                    if (StringUtil.isEmpty(val)) {
                        filtered.addAll(allAccounts);
                    } else {
                        for (String usr : allAccounts) {
                            // Case-insensitive prefix match, e.g. "ar" keeps "Aris" and "ARN" but
                            // not "Kara".
                            if (usr.toUpperCase().startsWith(val.toUpperCase())) {
                                filtered.add(usr);
                            }
                        }
                    }

                    accounts = filtered;
                    // Ceiling division with a minimum of one page, e.g. 23 matches give (23 + 9) /
                    // 10 = 3 pages, and 0 matches give 1.
                    numOfPage = (byte) Math.max(1, (filtered.size() + pageSize - 1) / pageSize);
                    // A single match loads its avatar and stored status; any other count resets
                    // the slider to neutral.
                    if (filtered.size() == 1) {
                        loadStatus(filtered.get(0));
                    } else {
                        status.setValue(1);
                    }
                    updateStatusLabel(false);
                    page = 0;
                    loadPage();
                } else {
                    value = "";
                }

                return value;
            }


            @Override
            public Browsable goLeft() {
                return goPage();
            }

            @Override
            public Browsable goRight() {
                return next;
            }

            @Override
            public Browsable goUp() {
                return RecipientGrid.this;
            }

            @Override
            public Browsable goDown() {
                return status;
            }

            @Override
            public void action1() {
                VKeyBoard vKeyBoard = new VKeyBoard();
                vKeyBoard.maxLength = 8;
                vKeyBoard.show(RecipientGrid.this.getStage(), account.tf, RecipientGrid.this.ic, false, account);
            }


        };

        // The half-size avatar is used when both GUI.isWR() and GUI.hd hold.
        if (GUI.isWR() && GUI.hd) {
            avatar = new ShrinkAvatar();
        } else {
            avatar = new Avatar();
        }

        header = "";
        height += GUI.fit2Density(58) * 3;

        listF = new GFrame();
        recicient = new GFrame();
        ButtonF = new GFrame();

        h = GUI.fit2Density(224);

    }

    /**
     * Row moves wrap around the ten rows: incrementCoord(9) gives 0, and decrementCoord(0) gives
     * 9.
     */
    private int incrementCoord(int actual) {
        return (actual < MATRIX_HEIGHT - 1) ? actual + 1 : 0;
    }

    private int decrementCoord(int actual) {
        return (actual > 0) ? actual - 1 : MATRIX_HEIGHT - 1;
    }

    /**
     * Places the cell at column i and row j: columns are eight font sizes apart, rows one font
     * size apart, with a fixed downward shift that depends on screen density.
     */
    private void addAccount(int i, int j) {
        final int STEP = GUI.getFLFSize() * 8;
        if (currentPage[i][j] != null) {
            currentPage[i][j].x = i * STEP + x + GUI.fit2Density(25);
            if (GUI.isLowDensity()) {
                currentPage[i][j].y = GUI.getFLFSize() * j + y - 50;
            } else {
                currentPage[i][j].y = GUI.getFLFSize() * j + y - 117;
            }
            container.addActor(currentPage[i][j]);
        }
    }

    /**
     * Moves the shared cursor only when the cell holds a Recipient, so an empty cell leaves the
     * previous position unchanged.
     */
    private Recipient setAndGetCurrentAccount(int x, int y) {
        if (currentPage[x][y] != null) {
            skillX = x;
            skillY = y;
            return currentPage[skillX][skillY];
        } else {
            return null;
        }
    }

    @Override
    protected float getDlgWidth() {
        return CharacterHall.allRunesHD[0].getWidth() * 5;
    }

    /**
     * Case-insensitive lookup in the current, possibly filtered, list; entries beginning with "@"
     * never count as found.
     */
    private boolean find(String account) {
        boolean found;
        for (String usr : accounts) {
            if (usr.equalsIgnoreCase(account) && !usr.startsWith("@")) {
                found = true;
                return found;
            }
        }
        found = false;
        return found;
    }

    /**
     * Requests the avatar first, then sets the slider without triggering an upload; a name in both
     * lists is shown as VIP because vips is checked first. ignored is the list passed to
     * setAccounts.
     */
    private void loadStatus(String account) {
        askAvatar(account);

        for (String usr : vips) {
            if (usr.equalsIgnoreCase(account)) {
                status.initValue((byte) 2);
                return;
            }
        }

        for (String usr : ignored) {
            if (usr.equalsIgnoreCase(account)) {
                status.initValue((byte) 0);
                return;
            }
        }

        status.initValue((byte) 1);
    }

    /**
     * Jumps to the first row of the page when it exists, otherwise keeps focus on the dialog.
     */
    private Browsable goPage() {
        Browsable browsable = this;
        if (currentPage[0][0] != null) {
            skillY = 0;
            browsable = currentPage[0][0];
        }
        return browsable;
    }

    @Override
    protected void onShow() {
        cpt = 0;
        // A new layer is created on each show, so the account field, slider and label are attached
        // fresh every time.
        this.dlglayer = new GLayer();
        this.msg.setText(this.header);
        super.onShow();

        container.addActor(listF);
        container.addActor(recicient);
        container.addActor(ButtonF);

        container.addActor(avatar);

        if(GUI.isLowDensity()) {
            // The list frame takes the left half of the dialog, and the button frame sits below it
            // across the full width; offsets differ for low-density screens.
            listF.init(((int) x), ((int) (choice1.y + choice1.height * 2)) - 20, (int) (getDlgWidth() / 2) - 10, (int) (height - choice1.height - 5), true);
            ButtonF.init(((int) x), (int) listF.y - ((int) (height - listF.height)) - 30, (int) getDlgWidth(), (int) height - (int)listF.height + 5, true);
        }
        else {
            listF.init(((int) x), ((int) (choice1.y + choice1.height * 2)) - 25, (int) (getDlgWidth() / 2) - 10, (int) (height - choice1.height + 25), true);
            ButtonF.init(((int) x), (int)listF.y - ((int) (height - listF.height)) - 58, (int) getDlgWidth(), (int) height - (int)listF.height + 35, true);
        }
        // The recipient frame sits to the right of the list frame, with the same top and height.
        recicient.init(((int) (x + listF.width)) + 20, (int)listF.y, (int) (getDlgWidth() / 2) - 10, (int)listF.height, true);

        avatar.x = recicient.x + recicient.width / 4 - 10;
        avatar.y = recicient.y + recicient.height / 2 - GUI.fit2Density(10);

        if (GUI.hd) {
            avatar.y = avatar.y + 35;
            avatar.x = avatar.x + 35;
        }

        account.widget.x = avatar.x - 15;
        account.widget.y = avatar.y - 35;

        if (GUI.hd) {
            account.widget.y = account.widget.y - 40;
        }

        account.widget.width = 130;

        // Must run after listF.init and the layer creation, because the page button column is
        // positioned from listF and attached to dlglayer.
        initButtons();

        status.x = account.widget.x;
        status.y = account.widget.y - GUI.fit2Density(30);
        status.width = account.widget.width;
        status.setValue(1);

        dlglayer.addActor(account.widget);
        dlglayer.addActor(status);
        // vip is added last so that updateStatusLabel can swap it with replaceLast.
        dlglayer.addActor(vip);

        dlglayer.attach(container);
        msg.y = msg.y + 15;

        displayed = true;
    }

    /**
     * modified is true only when the user moved the slider; then the VIP and ignored lists are
     * edited and sent to the social service. Each of those lists is capped at five names: a change
     * that would exceed the cap returns false and leaves the lists unchanged.
     */
    private boolean updateStatusLabel(boolean modified) {

        boolean result = false;

        byte val = (byte) status.getValue();

        // Cases 0 and 2 create a new styled label that is centred under the slider; the neutral
        // case only clears the text and returns early.
        switch (val) {

            case 0:
                if (ignored.size() >= 5 && modified) {
                    return result;
                }
                Label l = new Label(I18N.getGUILabel("gui.label.ban"), banStyle);
                vip = l;

                if (modified) {
                    // The account moves out of the VIP list into the ignored list, so it is never
                    // kept in both.
                    vips.remove(account.getText());
                    ignored.add(account.getText());
                }

                uploadList(modified, val);

                break;
            case 2:
                if (vips.size() >= 5 && modified) {
                    return result;
                }
                l = new Label(I18N.getGUILabel("gui.label.vip"), vipStyle);
                vip = l;

                if (modified) {
                    ignored.remove(account.getText());
                    vips.add(account.getText());
                }

                uploadList(modified, val);

                break;
            default:
                vip.setText("");

                if (modified) {
                    vips.remove(account.getText());
                    ignored.remove(account.getText());
                }
                uploadList(modified, val);
                return true;
        }

        vip.x = status.x + status.width / 2 - vip.getTextBounds().width / 2;
        vip.y = status.y;

        // Replaces the previous label, which is the last actor in the layer.
        dlglayer.replaceLast(vip);

        return true;

    }

    /**
     * When the slider moved to neutral, the list for the previous position (lastVal) is sent,
     * since that list lost the name; e.g. going from 2 to 1 sends the shortened VIP list with
     * state 2.
     */
    private void uploadList(boolean modified, byte val) {
        if (modified) {
            byte uptState;

            if (val == 1) {
                uptState = status.lastVal;
            } else {
                uptState = val;
            }

            String[] list;
            if (uptState == 2) {
                String[] array = new String[vips.size()];
                list = vips.toArray(array);
            } else {
                String[] array = new String[ignored.size()];
                list = ignored.toArray(array);
            }

            Client.instance.socialPlug.updateContact(list, uptState);
        }
    }

    private void initButtons() {
        // Created again on each show; next moves to the following page and wraps from the last
        // page to the first.
        next = new BrowsableIconButton(Client.buttonUpTexture) {
            @Override
            public Browsable goUp() {
                return RecipientGrid.this;
            }

            @Override
            public Browsable goRight() {
                return goPage();
            }

            @Override
            public Browsable goLeft() {
                return account;
            }

            @Override
            public Browsable goDown() {
                return previous;
            }

            @Override
            public void action() {
                if (initialized) {
                    if (page < numOfPage - 1) {
                        ++page;
                    } else {
                        page = 0;
                    }
                    loadPage();
                }
            }
        };
        // previous steps back a page and wraps from the first page to the last.
        previous = new BrowsableIconButton(Client.buttonDownTexture) {
            @Override
            public Browsable goUp() {
                return next;
            }

            @Override
            public Browsable goRight() {
                return goPage();
            }

            @Override
            public Browsable goLeft() {
                return account;
            }

            @Override
            public Browsable goDown() {
                return RecipientGrid.this;
            }

            @Override
            public void action() {
                if (initialized) {
                    if (page > 0) {
                        --page;
                    } else {
                        page = (byte) (numOfPage - 1);
                    }
                    loadPage();
                }
            }
        };

        float offset = 0.0f;
        if (GUI.hd) {
            offset = 30.0f;
        }

        // The column holds previous, the page label and next, near the right edge of the list
        // frame.
        GCol ctrl = new GCol((listF.x + listF.width) - Client.buttonDownTexture.getWidth() + 10, y - GUI.fit2Density(15) - offset, 5, dlglayer);
        ctrl.add(previous);
        ctrl.add(position);
        ctrl.add(next);
    }

    @Override
    protected void onHide() {
        super.onHide();

        container.removeActor(listF);
        container.removeActor(recicient);
        container.removeActor(ButtonF);

        container.removeActor(avatar);


        // Detaching the layer also removes the field, slider and label added in onShow.
        dlglayer.detach(container);



        removePageActors();


        displayed = false;

        // Releases the avatar texture, matching the use() in askAvatar and update.
        avatar.t.free();
        ic.menuMode(false);
    }

    private void removePageActors() {
        for (int i = 0; i < currentPage.length; i++) {
            for (int j = 0; j < currentPage[0].length; j++) {
                if (currentPage[i][j] != null) {
                    container.removeActor(currentPage[i][j]);
                }
            }
        }
    }

    @Override
    public Browsable goUp() {
        // Before setAccounts completes, vertical moves stay on the dialog.
        return initialized ? goPage() : this;
    }

    @Override
    public Browsable goDown() {
        Browsable browsable;
        if (initialized) {
            // Moving down from the dialog selects the bottom row (row 9) when that row is filled.
            browsable = setAndGetCurrentAccount(0, MATRIX_HEIGHT - 1);
            if (browsable != null) {
                return browsable;
            }
        }
        browsable = this;
        return browsable;
    }

    /**
     * Clears the old cells, then builds the current page; e.g. page 2 (index 2) of 23 names gives
     * offset 20 and limit 20 + min(3, 10) = 23, filling rows 0 to 2.
     */
    private void loadPage() {
        this.removePageActors();
        cpt = 0;
        currentPage = new Recipient[MATRIX_WIDTH][MATRIX_HEIGHT];
        position.setText((page + 1) + " / " + numOfPage);
        int offset = page * pageSize;
        // At most pageSize Recipients are built, which matches the ten rows of currentPage.
        int limit = offset + Math.min(accounts.size() - offset, pageSize);

        // each Recipient registers itself in currentPage
        for (int i = offset; i < limit; ++i) {
            new Recipient(accounts.get(i));
        }

        for (int i = 0; i < currentPage.length; i++) {
            for (int j = 0; j < currentPage[0].length; j++) {
                addAccount(i, j);
            }
        }
        // Centres the page label horizontally on the next button.
        position.x = next.x + (next.width / 2) - (position.width / 2);
    }

    /**
     * clans is read in step with accounts by index; names whose clan equals the player's guild
     * move to the front and are marked as clan members.
     */
    public void setAccounts(List<String> accounts, List<String> vips, List<String> bans, String[] clans) {
        this.accounts = accounts;
        this.vips = vips;
        this.ignored = bans;

        int idx = 0;

        for (String clan : clans) {
            if (clan.length() > 0 && clan.equalsIgnoreCase(Client.instance.character.guild)) {
                String member = accounts.get(idx);

                this.accounts.remove(member);
                this.accounts.add(0, member);
                clanMembers.add(member);
            }
            ++idx;
        }

        // VIPs end up at the front whether online or not; names missing from the list are recorded
        // as offline so they are drawn faded.
        for (String vip : this.vips) {
            if (!find(vip)) {
                offLineVips.add(vip);
            } else {
                this.accounts.remove(vip);
            }
            this.accounts.add(0, vip);
        }

        // Ignored names are appended at the end, and those not found are also recorded in
        // offLineVips.
        for (String ban : ignored) {
            if (!find(ban)) {
                offLineVips.add(ban);
            } else {
                this.accounts.remove(ban);
            }
            this.accounts.add(ban);
        }

        // A party entry and the player's guild tag in angle brackets are put at the top when they
        // apply.
        if (Client.instance.getGameSpot().chatAnTime.countTeamMate() > 0) {
            this.accounts.add(0, I18N.getGUILabel("msg.recipient.party"));
        }
        if (Client.instance.character.guild.length() > 0) {
            this.accounts.add(0, "<" + Client.instance.character.guild + ">");
        }

        // The snapshot is taken before sorting, so filtering starts from this unsorted order.
        allAccounts = new ArrayList<String>(this.accounts);
        // Ceiling division, e.g. 23 names give 2 full pages plus 1 = 3.
        numOfPage = (byte) (this.accounts.size() / pageSize);
        if (this.accounts.size() % pageSize != 0) {
            ++numOfPage;
        }

        Collections.sort(accounts);
        loadPage();
        // Set last, so that input handlers only act once every list and the first page are ready.
        initialized = true;
    }


    /**
     * Case-sensitive exact match against the current, possibly filtered, list.
     */
    public boolean isAnyoneSelected() {
        return accounts.indexOf(account.getText()) != -1;
    }

    /**
     * Static cursor into currentPage, shared by every grid and every Recipient.
     */
    private static int skillX;
    private static int skillY;

    /**
     * One clickable account name; its navigation moves the shared cursor through the column.
     */
    public class Recipient extends ClickableLabel {
        String account;
        byte xIdx;
        byte yIdx;

        @Override
        public void draw(SpriteBatch batch, float parentAlpha) {
            // Offline names are drawn at half alpha; a VIP or ignored name gets the VIP marker to
            // its left, otherwise a clan member gets the clan marker.
            super.draw(batch, offLineVips.indexOf(account) != -1 || offLineIgnored.indexOf(account) != -1 ? 0.5f : parentAlpha);
            if (vips.indexOf(account) != -1 || ignored.indexOf(account) != -1) {
                batch.draw(Client.vip, x - Client.vip.getWidth(), y + 2);
            } else if (clanMembers.contains(account)) {
                batch.draw(Client.clan, x - Client.clan.getWidth(), y + 2);
            }

        }

        @Override
        public boolean touchDown(float x, float y, int pointer) {
            // Consumes every touch so that the press reaches this label's click handling.
            return true;
        }

        public Recipient(String account) {
            super(account, GUI.skin);

            this.account = account;
            xIdx = 0;
            // Takes the next free row and advances cpt, so rows fill in construction order.
            yIdx = cpt;
            currentPage[xIdx][yIdx] = this;
            cpt++;
        }

        @Override
        public Browsable goUp() {
            Browsable b;
            // Moving up from the last row wraps to 0, which returns focus to the dialog instead of
            // row 0; an empty row also returns to the dialog.
            int y = incrementCoord(skillY);
            if (y == 0) {
                b = (Browsable) RecipientGrid.this;
            } else {
                b = setAndGetCurrentAccount(skillX, y);
                if (b == null) {
                    b = (Browsable) RecipientGrid.this;
                }
            }
            return b;
        }

        @Override
        public Browsable goDown() {
            Browsable b;
            int y = decrementCoord(skillY);
            // Moving down from row 0 wraps to the last row, which likewise returns focus to the
            // dialog.
            if (y == MATRIX_HEIGHT - 1) {
                b = (Browsable) RecipientGrid.this;
            } else {
                b = setAndGetCurrentAccount(skillX, y);
                if (b == null) {
                    b = (Browsable) RecipientGrid.this;
                }
            }

            return b;
        }

        @Override
        public Browsable goRight() {
            return RecipientGrid.this.account;
        }

        @Override
        public Browsable goLeft() {
            return next;
        }

        @Override
        protected void clicked() {
            // Copies the name into the field and shows its stored status without uploading
            // anything.
            RecipientGrid.this.account.setText(getText().toString());
            loadStatus(getText().toString());
            updateStatusLabel(false);
        }
    }

    /**
     * Applies a texture that arrives later only if the field still holds that account, freeing the
     * old texture before using the new one.
     */
    public void update(GTexture t, String id) {
        if (this.account.getText().length() > 0 && this.account.getText().equals(id)) {
            avatar.t.free();
            avatar.t = t;
            avatar.t.use();
        }
    }

    /**
     * Frees the current texture before replacing it, so each use() is matched by one free().
     */
    private void askAvatar(String account) {
        avatar.t.free();
        avatar.t = Client.instance.socialPlug.getAvatar(account);
        avatar.t.use();
    }

    /**
     * hit returns null, so the avatar never takes input.
     */
    private class Avatar extends Actor {
        GTexture t = CharacterHall.avatar;

        @Override
        public void draw(SpriteBatch batch, float parentAlpha) {
            batch.draw(t, x, y);
        }

        @Override
        public Actor hit(float x, float y) {
            return null;
        }
    }

    private class ShrinkAvatar extends Avatar {
        @Override
        public void draw(SpriteBatch batch, float parentAlpha) {
            // Draws the texture at half its width and height.
            batch.draw(t, x, y, t.getWidth() * .5f, .5f * t.getHeight());
        }
    }
}
