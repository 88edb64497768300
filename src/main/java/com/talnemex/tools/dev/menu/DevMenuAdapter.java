/*
 * Flattens DevMenu's sorted categories into one RecyclerView list: for each category with options,
 * a header row followed by its options. The list is built once in the constructor, so options
 * added afterwards aren't shown by this adapter. Each item's getType() is its view type;
 * getLayoutId and createHolder map 0 to 3 to the four option rows and any other value, the
 * header's -1 included, to the header row. Every holder's bind checks the type before casting, so
 * an item of another type leaves the view unchanged.
 */
package com.talnemex.tools.dev.menu;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.tools.dev.R;
import com.talnemex.tools.dev.menu.options.ActionOption;
import com.talnemex.tools.dev.menu.options.EditableBooleanOption;
import com.talnemex.tools.dev.menu.options.EditableTextOption;
import com.talnemex.tools.dev.menu.options.TextOption;

import java.util.ArrayList;
import java.util.Collection;

public class DevMenuAdapter extends RecyclerView.Adapter<DevMenuAdapter.BaseHolder> {
    /**
     * Chosen outside 0 to 3 so it falls to the default branch in both switches.
     */
    private static final int TYPE_HEADER = -1;
    private final ArrayList<DevOption> mItems = new ArrayList<>();

    public DevMenuAdapter() {
        final Collection<DevCategory> categories = DevMenu.getInstance().getCategories();
        for (DevCategory category : categories) {
            final Collection<DevOption> options = category.getOptions();
            // Empty categories are skipped so no header appears without options under it.
            if (!options.isEmpty()) {
                mItems.add(new Header(category.getTitleRes()));
                for (DevOption option : options) {
                    mItems.add(option);
                }
            }
        }
    }

    // Types: 0 action, 1 text, 2 editable text, 3 editable boolean, anything else header
    @NonNull
    private BaseHolder createHolder(View view, int type) {
        // Must stay in step with getLayoutId: each holder looks up view ids that only its own
        // layout contains.
        final BaseHolder holder;
        switch (type) {
            case 0:
                holder = new ActionHolder(view);
                break;
            case 1:
                holder = new TextHolder(view);
                break;
            case 2:
                holder = new EditableTextHolder(view);
                break;
            case 3:
                holder = new EditableBooleanHolder(view);
                break;
            default:
                holder = new HeaderHolder(view);
        }
        return holder;
    }

    private int getLayoutId(int type) {
        final int result;
        switch (type) {
            case 0:
                result = R.layout.dev_menu_action;
                break;
            case 1:
                result = R.layout.dev_menu_text;
                break;
            case 2:
                result = R.layout.dev_menu_editable_text;
                break;
            case 3:
                result = R.layout.dev_menu_editable_boolean;
                break;
            default:
                result = R.layout.dev_menu_header;
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getType();
    }

    @Override
    public void onBindViewHolder(BaseHolder holder, int position) {
        holder.bind(mItems.get(position));
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false);
        return createHolder(view, viewType);
    }

    private static final class EditableBooleanHolder extends BaseHolder {
        private final SwitchCompat mSwitcher;

        public EditableBooleanHolder(View itemView) {
            super(itemView);
            mSwitcher = (SwitchCompat) itemView.findViewById(R.id.switcher);
        }

        private void update(final EditableBooleanOption option) {
            mSwitcher.setText(option.getTitleRes());
            mSwitcher.setChecked(option.getValue());
        }

        @Override
        public void bind(DevOption option) {
            // Type 3 rows carry EditableBooleanOption items, so the cast below holds.
            if (option.getType() == 3) {
                final EditableBooleanOption booleanOption = (EditableBooleanOption) option;
                // Cleared first so setChecked on a recycled row doesn't call the previous option's
                // listener or the new one with the old state.
                mSwitcher.setOnCheckedChangeListener(null);
                update(booleanOption);
                mSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            booleanOption.setValue(isChecked);
                            // Re-reads the option so the switch shows what the option reports
                            // after setValue.
                            update(booleanOption);
                    }
                });
            }
        }
    }

    private static final class EditableTextHolder extends BaseHolder implements View.OnClickListener {
        private final TextView mHeader;
        private final TextView mText;
        /**
         * Set by bind and read when the row is clicked.
         */
        private EditableTextOption mOption;

        public EditableTextHolder(View itemView) {
            super(itemView);
            mHeader = (TextView) itemView.findViewById(R.id.header);
            mText = (TextView) itemView.findViewById(R.id.text);
            // The whole row opens the edit dialog.
            itemView.setOnClickListener(this);
        }

        private void updateValue() {
            // The row shows getText(), while the dialog edits getValue().
            mText.setText(mOption.getText());
        }

        @Override
        public void bind(DevOption option) {
            if (option.getType() == 2) {
                mOption = (EditableTextOption) option;
                mHeader.setText(mOption.getTitleRes());
                updateValue();
            }
        }

        @Override
        public void onClick(final View v) {
            final View content = DialogHelper.inflateDialogView(v.getContext(), R.layout.dev_menu_edit_dialog);
            final EditText editText = (EditText) content.findViewById(R.id.edit_text);
            // Pre-fills the current value and puts the cursor at its end.
            editText.setText(mOption.getValue());
            editText.setSelection(editText.getText().length());
            new AlertDialog.Builder(v.getContext())
                    .setView(content)
                    .setTitle(mOption.getTitleRes())
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only OK saves; closing the dialog any other way leaves the value
                            // unchanged.
                            mOption.setValue(editText.getText().toString());
                            updateValue();
                        }
                    })
                    .show();
        }
    }

    private static final class TextHolder extends BaseHolder {
        private final TextView mHeader;
        private final TextView mText;

        public TextHolder(View itemView) {
            super(itemView);
            mHeader = (TextView) itemView.findViewById(R.id.header);
            mText = (TextView) itemView.findViewById(R.id.text);
        }

        @Override
        public void bind(DevOption option) {
            if (option.getType() == 1) {
                final TextOption textOption = (TextOption) option;
                mHeader.setText(textOption.getTitleRes());
                mText.setText(textOption.getText());
            }
        }
    }

    private static final class ActionHolder extends BaseHolder {
        private final TextView mText;

        public ActionHolder(View itemView) {
            super(itemView);
            mText = (TextView) itemView.findViewById(R.id.text);
        }

        @Override
        public void bind(DevOption option) {
            if (option.getType() == 0) {
                final ActionOption action = (ActionOption) option;
                mText.setText(action.getTitleRes());
                // Replaced on every bind so a recycled row runs the action of the option it now
                // shows.
                mText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        action.run();
                    }
                });
            }
        }
    }

    private static final class HeaderHolder extends BaseHolder {
        private final TextView mHeader;

        public HeaderHolder(View itemView) {
            super(itemView);
            // Header layout holds its title in the view with id text.
            mHeader = (TextView) itemView.findViewById(R.id.text);
        }

        @Override
        public void bind(DevOption option) {
            if (option.getType() == TYPE_HEADER) {
                final Header header = (Header) option;
                mHeader.setText(header.getTitleRes());
            }
        }
    }

    /**
     * Title-only row inserted by the constructor before each category's options.
     */
    private static final class Header extends DevOption {

        public Header(int titleRes) {
            super(titleRes);
        }

        @Override
        public int getType() {
            return TYPE_HEADER;
        }
    }

    /**
     * Common base so one adapter can bind any DevOption; each subclass ignores items not of its
     * type.
     */
    public static abstract class BaseHolder extends RecyclerView.ViewHolder {
        public BaseHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(DevOption option);
    }
}
