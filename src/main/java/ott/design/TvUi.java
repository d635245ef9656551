/*
 * Static helpers for the TV layouts that resolve view ids by name at runtime, find the hosting
 * Activity, turn shortcut cards into tab clicks and redirect D-pad right presses. The nested Menu
 * drives the live menu panel. bindMenu stores it as a tag on its root, so selected() can reach it
 * from any channel row. The panel only finds it when that root is the live_menu view. A selection
 * copies the row's name and logo into the panel, enables its buttons and calls fragment methods by
 * reflection. A layout listener later clears selections that no longer match the list.
 */
package ott.design;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zeppplay.ott.R;

import java.lang.ref.WeakReference;
import java.util.Set;

import ott.vlc.Language;

/**
 * Focus, shortcut and channel panel helpers for the TV layouts.
 */
public final class TvUi {

	// View ids used inside the TV layouts.
	static final int LOGO     = R.id.channel_logo;
	static final int NAME     = R.id.channel_name;
	static final int CHANNELS = R.id.channel_listview;
	static final int GROUPS   = R.id.group_listview;
	static final int EPG      = R.id.epg_listview;

	/**
	 * Resolves the id by name in the app's package at each call; getIdentifier returns 0 when no
	 * id of that name exists.
	 */
	static int id(View root, String name) {
		return root.getResources().getIdentifier(name, "id", root.getContext().getPackageName());
	}

	static View named(View root, String name) {
		return root.findViewById(id(root, name));
	}

	/**
	 * Unwraps ContextWrapper layers through getBaseContext until an Activity turns up. It stops
	 * when a wrapper returns itself, which would otherwise loop forever, and returns null when the
	 * chain ends without an Activity.
	 */
	public static Activity activity(Context context) {
		Context current = context;
		while (current instanceof ContextWrapper) {
			if (current instanceof Activity) {
				return (Activity) current;
			}
			Context base = ((ContextWrapper) current).getBaseContext();
			if (base == current) {
				break;
			}
			current = base;
		}
		return current instanceof Activity ? (Activity) current : null;
	}

	static void message(View root, String text) {
		Toast.makeText(root.getContext(), text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The root's tag picks the tab: "cinema" opens the VOD tab, and any other tag opens the live
	 * menu tab, including a null tag, which String.valueOf turns into "null".
	 */
	public static void shortcut(View root) {
		final Activity activity = activity(root.getContext());
		if (activity == null) {
			return;
		}
		String tag = String.valueOf(root.getTag());
		View tab = activity.findViewById("cinema".equals(tag) ? R.id.rb_vod : R.id.rb_menu);
		if (tab == null) {
			return;
		}
		tab.requestFocus();
		tab.performClick();
		if ("favorites".equals(tag)) {
			// Favorites waits for the group list and retries until the favorites group shows up.
			final View source = root;
			// The first attempt runs after 200 ms and each retry after another 150 ms, for 10
			// attempts. The tenth runs at 1550 ms and then gives up with a toast. Any attempt
			// stops silently if the activity is finishing or the live tab is not checked.
			activity.getWindow().getDecorView().postDelayed(new Runnable() {
				int retries;
				@Override public void run() {
					RadioButton live = (RadioButton) activity.findViewById(R.id.rb_menu);
					if (activity.isFinishing() || live == null || !live.isChecked()) {
						return;
					}
					ListView groups = (ListView) activity.findViewById(R.id.group_listview);
					if (groups != null && groups.getAdapter() != null) {
						for (int i = 0; i < groups.getCount(); i++) {
							try {
								Object o = groups.getItemAtPosition(i);
								// Reads a public int field named type by reflection and picks the
								// first item where it equals -5; items without that field throw
								// and are skipped by the catch.
								if (o != null && o.getClass().getField("type").getInt(o) == -5) {
									groups.setSelection(i);
									final int index = i;
									// The click is posted so it runs after setSelection has had a
									// layout pass. The row is found by subtracting the first
									// visible position from the index, and nothing happens if that
									// row is not on screen.
									groups.post(new Runnable() {
										@Override public void run() {
											ListView current = (ListView) activity.findViewById(R.id.group_listview);
											if (current != null && current.getAdapter() != null && index < current.getCount()) {
												View row = current.getChildAt(index - current.getFirstVisiblePosition());
												if (row != null) {
													current.requestFocus();
													current.performItemClick(row, index, current.getItemIdAtPosition(index));
												}
											}
										}
									});
									return;
								}
							} catch (Exception ignored) {}
						}
					}
					if (++retries < 10) {
						activity.getWindow().getDecorView().postDelayed(this, 150);
					} else {
						message(source, "Todavía no hay canales favoritos disponibles");
					}
				}
			}, 200);
		}
	}

	/**
	 * The tag is set before bind, so a Menu whose binding throws, for example on a missing button,
	 * is still reachable from selected(); the failure itself is swallowed.
	 */
	public static void bindMenu(Object fragment, View root) {
		try {
			Menu menu = new Menu(fragment, root);
			root.setTag(id(root, "ott_ui_state"), menu);
			menu.bind();
		} catch (Exception ignored) {}
	}

	/**
	 * Does nothing unless a Menu was tagged on the live_menu panel under the ott_ui_state id.
	 */
	public static void selected(View row) {
		if (row == null) {
			return;
		}
		View root = row.getRootView();
		View panel = root.findViewById(R.id.live_menu);
		if (panel == null) {
			return;
		}
		Object state = panel.getTag(id(panel, "ott_ui_state"));
		if (state instanceof Menu) {
			((Menu) state).select(row);
		}
	}

	/**
	 * From Home, move right to the Live shortcut card.
	 */
	public static boolean homeNavigation(View view, int keyCode, KeyEvent event) {
		// Returns true for both the down and up events of the right key so neither reaches default
		// handling, but moves focus only on key down.
		if (view.getId() != R.id.rb_home || keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
			return false;
		}
		View shortcut = named(view.getRootView(), "ott_shortcut_live");
		if (shortcut == null || !shortcut.isShown()) {
			return false;
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			shortcut.requestFocus();
		}
		return true;
	}

	/**
	 * From the channel list, move right to the Watch button of the live menu
	 * while it is enabled.
	 */
	public static boolean navigation(View view, int keyCode, KeyEvent event) {
		// Same pattern as homeNavigation, and it only takes over while Watch is enabled, that is
		// while a channel is selected.
		if (view.getId() != R.id.channel_listview || keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
			return false;
		}
		View panel = view.getRootView().findViewById(R.id.live_menu);
		if (panel == null) {
			return false;
		}
		View watch = named(panel, "ott_watch");
		if (watch == null || !watch.isEnabled()) {
			return false;
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			watch.requestFocus();
		}
		return true;
	}

	/**
	 * Holds the selected channel object and its index in the channel list. A null bean means no
	 * selection, and the three action buttons are enabled only while one is set. The fragment is
	 * held through a weak reference, so the panel does not keep it reachable.
	 */
	static final class Menu {
		final WeakReference<Object> fragment;
		final View root;
		final ListView channels;
		final ListView groups;
		final ExpandableListView epg;
		Object bean;
		int position = -1;

		Menu(Object fragment, View root) {
			this.fragment = new WeakReference<>(fragment);
			this.root = root;
			channels = (ListView) root.findViewById(CHANNELS);
			groups   = (ListView) root.findViewById(GROUPS);
			epg      = (ExpandableListView) root.findViewById(EPG);
		}

		/**
		 * Wires the buttons, a shared key listener and a layout listener, then disables the three
		 * buttons until select sets a channel. The preview gets the key listener but is made
		 * neither clickable nor focusable.
		 */
		void bind() {
			named(root, "ott_watch").setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { play(); }
			});
			View preview = named(root, "ott_preview");
			preview.setClickable(false);
			preview.setFocusable(false);
			named(root, "ott_favorite").setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { favorite(); }
			});

			View.OnKeyListener keys = new View.OnKeyListener() {
				@Override public boolean onKey(View view, int keyCode, KeyEvent event) {
					// Only key-down events with a selected channel are handled.
					if (event.getAction() != KeyEvent.ACTION_DOWN || bean == null) {
						return false;
					}
					if (view.getId() == R.id.channel_listview
							&& keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						named(root, "ott_watch").requestFocus();
						return true;
					}
					// LEFT on Watch returns focus to the channel list, and ENTER or DPAD_CENTER on
					// Watch plays the channel.
					if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && view.getId() == id(root, "ott_watch")) {
						channels.requestFocus();
						return true;
					}
					if ((keyCode == KeyEvent.KEYCODE_ENTER
							|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
							&& view.getId() == id(root, "ott_watch")) {
						play();
						return true;
					}
					return false;
				}
			};
			named(root, "ott_watch").setOnKeyListener(keys);
			named(root, "ott_preview").setOnKeyListener(keys);

			// Re-check the selection and the guide after each layout pass.
			root.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override public void onGlobalLayout() { emptyGuide(); }
					});
			named(root, "ott_watch").setEnabled(false);
			named(root, "ott_preview").setEnabled(false);
			named(root, "ott_favorite").setEnabled(false);
		}

		/**
		 * Stores the row's tag and its index in the channel list first; rows without a tag or
		 * outside that list stop here before the panel is touched.
		 */
		void select(View row) {
			bean = row.getTag();
			position = channels.getPositionForView(row);
			if (bean == null || position < 0) {
				return;
			}
			TextView source = (TextView) row.findViewById(NAME);
			TextView title = (TextView) named(root, "ott_channel_title");
			if (source != null) {
				Language.set(title, source.getText());
			}
			ImageView image = (ImageView) row.findViewById(LOGO);
			ImageView player = (ImageView) named(root, "ott_channel_logo");
			Drawable drawable = image == null ? null : image.getDrawable();
			if (drawable != null) {
				// Show a copy of the row drawable so the row keeps its own instance.
				Drawable.ConstantState state = drawable.getConstantState();
				player.setImageDrawable(state == null
						? drawable
						: state.newDrawable(root.getResources()).mutate());
			} else {
				// With no row logo, the panel falls back to the logo_splash mipmap, looked up by
				// name.
				player.setImageResource(root.getResources().getIdentifier(
						"logo_splash", "mipmap", root.getContext().getPackageName()));
			}
			named(root, "ott_watch").setEnabled(true);
			named(root, "ott_preview").setEnabled(true);
			named(root, "ott_favorite").setEnabled(true);
			favoriteLabel();
			// The folder title comes from the group list's selected row; without one, the previous
			// title stays.
			View selected = groups.getSelectedView();
			TextView group = selected == null ? null : (TextView) selected.findViewById(R.id.group_name);
			if (group != null) {
				Language.set((TextView) named(root, "ott_folder_title"), group.getText());
			}
			// Hand the selected channel to the fragment after a short delay.
			root.postDelayed(new Runnable() {
				@Override public void run() {
					Object target = fragment.get();
					if (bean == null || target == null) {
						return;
					}
					try {
						Class<?> beanClass = Class.forName("org.bitspark.android.beans.ChannelBean");
						target.getClass().getMethod("e0", beanClass).invoke(target, bean);
						target.getClass().getMethod("j0", beanClass).invoke(target, bean);
					} catch (Exception ignored) {}
				}
			}, 400);
		}

		/**
		 * A selection is stale when its index is out of range or the item there is no longer the
		 * same object, compared by identity and not by equals. For example, refilling the list
		 * with new objects at the same positions still clears it.
		 */
		void emptyGuide() {
			// Drop the selection when the list no longer holds the selected channel.
			if (bean != null && (position < 0 || position >= channels.getCount()
					|| channels.getItemAtPosition(position) != bean)) {
				bean = null;
				position = -1;
				Language.set((TextView) named(root, "ott_channel_title"), "Selecciona un canal");
				((ImageView) named(root, "ott_channel_logo")).setImageResource(
						root.getResources().getIdentifier(
								"logo_splash", "mipmap", root.getContext().getPackageName()));
				named(root, "ott_watch").setEnabled(false);
				named(root, "ott_preview").setEnabled(false);
				named(root, "ott_favorite").setEnabled(false);
				Language.set((Button) named(root, "ott_favorite"), "☆ Favorito");
			}
			// The empty-guide message shows when the guide has no adapter or zero groups, and
			// visibility is written only when it differs from the current value.
			boolean empty = epg.getExpandableListAdapter() == null
					|| epg.getExpandableListAdapter().getGroupCount() == 0;
			int visibility = empty ? View.VISIBLE : View.GONE;
			View message = named(root, "ott_epg_empty");
			if (message.getVisibility() != visibility) {
				message.setVisibility(visibility);
			}
		}

		/**
		 * Calls j0 on the fragment with the selected channel; any reflection failure, such as a
		 * missing class or method, shows a toast instead.
		 */
		void play() {
			Object target = fragment.get();
			if (target == null || bean == null) {
				return;
			}
			try {
				Class<?> beanClass = Class.forName("org.bitspark.android.beans.ChannelBean");
				target.getClass().getMethod("j0", beanClass).invoke(target, bean);
			} catch (Exception ignored) {
				message(root, "No se pudo abrir el canal. Prueba desde la lista.");
			}
		}

		/**
		 * Uses the channel list's long-click listener as the favorite toggle and passes it the
		 * on-screen row. If that row is scrolled away or now holds another object, the user is
		 * asked to select again. Without a long-click listener nothing changes.
		 */
		void favorite() {
			// Only act on the visible row that still holds the selected channel.
			if (bean != null && channels.getAdapter() != null && position >= 0
					&& position < channels.getCount()) {
				View current = channels.getChildAt(position - channels.getFirstVisiblePosition());
				if (current != null && current.getTag() == bean) {
					AdapterView.OnItemLongClickListener listener = channels.getOnItemLongClickListener();
					if (listener != null) {
						listener.onItemLongClick(channels, current, position,
								channels.getItemIdAtPosition(position));
						favoriteLabel();
					}
					return;
				}
				message(root, "Selecciona de nuevo el canal");
			}
		}

		/**
		 * Turns the channel id from getChid into a string, for example 42 becomes "42", and looks
		 * it up in the static Set field f of v5.e. Any failure, including a null bean, leaves the
		 * unsaved label.
		 */
		void favoriteLabel() {
			boolean saved = false;
			try {
				int chid = (Integer) bean.getClass().getMethod("getChid").invoke(bean);
				@SuppressWarnings("unchecked")
				Set<String> favorites = (Set<String>) Class.forName("v5.e").getField("f").get(null);
				saved = favorites != null && favorites.contains(String.valueOf(chid));
			} catch (Exception ignored) {}
			Language.set((Button) named(root, "ott_favorite"), saved ? "★ Guardado" : "☆ Favorito");
		}
	}
}
