/*
 * Small working replacement for the translation library's TranslationListActivity
 * (shoozhoo.libandrotranslation), which no registry here serves. It lists the calling app's
 * string resources whose names match none of INTENT_EXTRA_IGNORE_PATTERNS, takes a translation
 * for an entry when it is tapped, and "Send" mails the entered translations to
 * INTENT_EXTRA_MAIL_TO.
 */
package shoozhoo.libandrotranslation;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TranslationListActivity extends ListActivity {

	private static final int MenuSend = 1;

	private final List<String> names_ = new ArrayList<String>();
	private final Map<String, String> translations_ = new LinkedHashMap<String, String>();

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> ignores = getIntent().getStringArrayListExtra("INTENT_EXTRA_IGNORE_PATTERNS");
		List<String> rows = new ArrayList<String>();
		Field[] fields = new Field[0];
		try {
			fields = Class.forName(getPackageName() + ".R$string").getFields();
		}
		catch (ClassNotFoundException e) {
			// No string resources to list.
		}
		for (Field f : fields) {
			try {
				if (!ignored(f.getName(), ignores)) {
					rows.add(f.getName() + ": " + getString(f.getInt(null)));
					names_.add(f.getName());
				}
			}
			catch (Exception e) {
				// Named in R but not packaged: nothing to translate.
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	private static boolean ignored(String name, List<String> patterns) {
		if (patterns != null) {
			for (String p : patterns) {
				if (name.matches(p)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override protected void onListItemClick(ListView l, View v, int position, long id) {
		final String name = names_.get(position);
		final EditText edit = new EditText(this);
		if (translations_.containsKey(name)) {
			edit.setText(translations_.get(name));
		}
		new AlertDialog.Builder(this)
			.setTitle(name)
			.setView(edit)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					translations_.put(name, edit.getText().toString());
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MenuSend, Menu.NONE, "Send");
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != MenuSend) {
			return super.onOptionsItemSelected(item);
		}
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : translations_.entrySet()) {
			body.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		Intent mail = new Intent(Intent.ACTION_SENDTO,
			Uri.parse("mailto:" + getIntent().getStringExtra("INTENT_EXTRA_MAIL_TO")));
		mail.putExtra(Intent.EXTRA_SUBJECT,
			getIntent().getStringExtra("INTENT_EXTRA_MAIL_APPNAME") + " translation");
		mail.putExtra(Intent.EXTRA_TEXT, body.toString());
		startActivity(mail);
		return true;
	}
}
