/*
 * Base for the plug-in edit screens that a host automation app opens. onCreate checks the host's
 * edit intent and stored bundle and then hands both to the subclass's initViews. Up and back both
 * go through done, which closes only when validateInput passes, and finish then builds the result
 * from the subclass's bundle, blurb, variables and timeout, unless the cancel item set cancelled.
 * setupVariableButton registers buttons whose chosen variable is inserted into their field.
 */
package plugin;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zenrotro.symefen.R;

import symefen.request.RequestHelper;
import symefen.request.RequestVerifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the plug-in edit screens. It reads the stored bundle from the host's edit intent and,
 * when the screen is done, returns the new bundle, blurb, variables and timeout to the host.
 */
public abstract class GeoTaskActivity extends Activity {

    /**
     * Id of the options menu item that leaves without saving.
     */
    private static final int MENU_CANCEL = Menu.FIRST;

    /**
     * Created by reflection from the class the subclass passes in, so that class needs an
     * accessible no-argument constructor.
     */
    private final RequestVerifier verifier;

    /**
     * The field each variable button fills, keyed by the button's id.
     */
    private final SparseArray<EditText> variableFields = new SparseArray<>();

    /**
     * Set only by the cancel item, so that finish returns no setting after a cancel.
     */
    private boolean cancelled;

    /**
     * @param verifierClass checks stored bundles of this screen's request type
     */
    protected GeoTaskActivity(Class<? extends RequestVerifier> verifierClass) {
        try {
            // Any reflection failure, such as a missing no-argument constructor, surfaces as
            // IllegalArgumentException while the screen is being constructed.
            verifier = verifierClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The text the host shows for this setting.
     */
    protected abstract String getBlurb();

    /**
     * The plug-in bundle built from the current input.
     */
    protected abstract Bundle buildExtras();

    /**
     * Sets up the screen.
     * @param savedState the saved instance state, null on first creation
     * @param storedBundle the stored plug-in bundle, null for a new setting
     */
    protected abstract void initViews(Bundle savedState, Bundle storedBundle);

    /**
     * True when the input can be saved; otherwise tells the user why not.
     */
    public abstract boolean validateInput();

    /**
     * The variables this setting returns, each "%name\ntitle\ndescription".
     */
    protected List<String> getFieldNames() {
        // An empty list, as returned here, leaves the relevant-variables extra out of the result.
        return new ArrayList<>();
    }

    /**
     * The keys of the bundle whose values the host may fill in from variables.
     */
    protected List<String> getExtraKeys() {
        // Empty by default, which leaves the replace-keys entry out of the returned bundle.
        return new ArrayList<>();
    }

    /**
     * How long the host waits for the result of an action, in ms; 0 for no timeout.
     */
    protected int getTimeoutMillis() {
        // Zero or a negative value leaves the timeout extra out of the result.
        return 0;
    }

    protected void addMenuItems(Menu menu) {
    }

    protected boolean handleMenuItem(MenuItem item) {
        return false;
    }

    protected boolean isBundleValid(Bundle bundle) {
        // A null bundle is never valid; any other bundle goes to the verifier made in the
        // constructor.
        return bundle != null && verifier.isValid(bundle);
    }

    /**
     * Ties a variable button to the field its chosen variable goes into.
     */
    protected void setupVariableButton(ImageButton button, EditText field) {
        // Keyed by view id, so each button needs a distinct id; registering a second field under
        // the same id replaces the first.
        variableFields.put(button.getId(), field);
    }

    /**
     * Lists the variables the host offered; the chosen "%name" is inserted at the cursor of the
     * button's field.
     */
    protected void showVariableSelection(int buttonId) {
        final EditText field = variableFields.get(buttonId);
        String[] offered = getIntent().getStringArrayExtra(PluginHelper.EXTRA_RELEVANT_VARIABLES);
        // Does nothing for an unregistered button, or when the host offered no variables.
        if (field == null || offered == null || offered.length == 0) {
            return;
        }

        final String[] names = new String[offered.length];
        for (int i = 0; i < offered.length; i++) {
            // Keeps only the text before the first newline, so "%place\nPlace\nThe place name" is
            // listed as "%place".
            names[i] = offered[i].split("\n", 2)[0];
        }

        // A field without a cursor reports a selection start of -1, so the name then goes in at
        // position 0.
        new AlertDialog.Builder(this)
                .setTitle(R.string.variables)
                .setItems(names, (dialog, which) ->
                        field.getText().insert(Math.max(field.getSelectionStart(), 0), names[which]))
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both the intent and the bundle are checked before the subclass sees them; storedBundle
        // is null for a new setting and is passed on unchanged.
        RequestHelper.checkIntent(getIntent());
        Bundle storedBundle = getIntent().getBundleExtra(PluginHelper.EXTRA_BUNDLE);
        RequestHelper.checkBundle(storedBundle);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initViews(savedInstanceState, storedBundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        addMenuItems(menu);
        // Subclass items are added first, so Cancel always comes last.
        menu.add(Menu.NONE, MENU_CANCEL, Menu.NONE, android.R.string.cancel);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts like back: the screen saves and closes only when the input is valid.
        if (item.getItemId() == android.R.id.home) {
            done();
            return true;
        }
        if (item.getItemId() == MENU_CANCEL) {
            cancelled = true;
            // RESULT_CANCELED is set before finish, and cancelled keeps finish from replacing it.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        // Items not handled here go to the subclass first and then to the framework.
        return handleMenuItem(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        done();
    }

    /**
     * Saves and closes, or stays open when the input is not valid.
     */
    private void done() {
        if (validateInput()) {
            finish();
        }
    }

    /**
     * Unless cancelled, returns the setting to the host when the input is valid.
     */
    @Override
    public void finish() {
        // When the input is not valid, no result is set here and any result set earlier stays in
        // place.
        if (!cancelled && validateInput()) {
            setResult(RESULT_OK, buildResult());
        }
        super.finish();
    }

    private Intent buildResult() {
        Bundle bundle = buildExtras();
        List<String> keys = getExtraKeys();
        // Keys are joined by single spaces, so ["text", "title"] becomes "text title"; the string
        // goes inside the plug-in bundle, not onto the intent.
        if (!keys.isEmpty()) {
            bundle.putString(PluginHelper.EXTRA_REPLACE_KEYS, TextUtils.join(" ", keys));
        }

        Intent result = new Intent();
        result.putExtra(PluginHelper.EXTRA_BUNDLE, bundle);
        result.putExtra(PluginHelper.EXTRA_BLURB, getBlurb());

        List<String> fields = getFieldNames();
        if (!fields.isEmpty()) {
            result.putExtra(PluginHelper.EXTRA_RELEVANT_VARIABLES, fields.toArray(new String[0]));
        }

        int timeout = getTimeoutMillis();
        if (timeout > 0) {
            result.putExtra(PluginHelper.EXTRA_TIMEOUT, timeout);
        }
        return result;
    }
}
