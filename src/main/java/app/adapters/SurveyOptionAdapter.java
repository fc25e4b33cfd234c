/*
 * Shows the options of one survey question, plus an optional last "others" row with a free-text
 * box. Option rows show labels looked up by each LabelSet's option key, and the row at
 * selectedPosition gets the active background and white text. Taps, and focus on the others box,
 * are reported as positions through OptionClickListener. The adapter never changes
 * selectedPosition itself, so the caller must call setSelectedPosition and rebind the rows for the
 * highlight to move.
 */
package app.adapters;

import app.analytics.model.LabelSet;
import app.analytics.model.RegistrationForm;
import app.config.PreferenceStore;
import app.core.CharTypeFilter;
import analytics.Analytics;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import hk.org.ha.mshr.R;

public class SurveyOptionAdapter extends RecyclerView.Adapter {
    Context context;
    /**
     * -1 means no row is selected.
     */
    int selectedPosition = -1;
    RegistrationForm survey;
    // The others row's typed text, kept here because its holder may be recycled.
    public String otherText = "";
    private SurveyOptionAdapter.OptionClickListener listener;

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 to size minus one are options, and the position equal to the size is the
        // others row. With 3 items, for example, position 3 is the others row.
        if (position >= survey.getItems().size())
            return ItemType.ITEM_TYPE_OTHERS.ordinal();
        else return ItemType.ITEM_TYPE_OPTION.ordinal();
    }

    public SurveyOptionAdapter(Context context, RegistrationForm survey) {
        this.context = context;
        this.survey = survey;
    }

    public void setListener(SurveyOptionAdapter.OptionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Example: 3 items with others "N" give 3 rows; any other others value gives 4, the fourth
        // being the others row. getOthers() must not return null here.
        return survey.getItems().size() + (survey.getOthers().equals("N") ? 0 : 1);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == ItemType.ITEM_TYPE_OPTION.ordinal()) {
            OptionViewHolder optionViewHolder = (OptionViewHolder) holder;
            // Every survey item is assumed to be a LabelSet, and its option is the key for
            // the displayed label text.
            LabelSet optionOnOff = (LabelSet) survey.getItems().get(position);
            // The label is looked up on every bind rather than cached.
            optionViewHolder.titleView.setText((String) PreferenceStore.getSetting(2, optionOnOff.getOption(), 4, context).getValue());
            optionViewHolder.titleView.setBackground(ContextCompat.getDrawable(context, position == selectedPosition ? R.drawable.option_active : R.drawable.option_others));
            optionViewHolder.titleView.setTextColor(position == selectedPosition ? context.getResources().getColor(R.color.white) : Color.parseColor("#555555"));
        } else {
            OtherViewHolder viewHolder = (OtherViewHolder) holder;
            // The others title and its hint are localized labels looked up by fixed keys.
            viewHolder.titleView.setText((String) PreferenceStore.getSetting(2, "Survey_Others", 4, context).getValue());
            viewHolder.otherInput.setHint((String) PreferenceStore.getSetting(2, "Survey_Others_Placeholder", 4, context).getValue());
            // Only an input that lacks the kept text is refilled, so the one being typed in keeps its cursor.
            if (!viewHolder.otherInput.getText().toString().equals(otherText)) {
                viewHolder.otherInput.setText(otherText);
            }
            viewHolder.container.setBackground(ContextCompat.getDrawable(context, position == selectedPosition ? R.drawable.option_active : R.drawable.option_others));
            viewHolder.titleView.setTextColor(position == selectedPosition ? context.getResources().getColor(R.color.white) : Color.parseColor("#555555"));
            viewHolder.otherInput.setTextColor(context.getResources().getColor(position == selectedPosition ? R.color.white : R.color.black));
            // Filters are set on every bind, replacing any earlier set. The special-character
            // filter runs before the 500-character cap, because TextView applies filters in array
            // order.
            InputFilter maximumLength = new InputFilter.LengthFilter(500);
            InputFilter specialCharLimit = CharTypeFilter.specialCharFilter;
            viewHolder.otherInput.setFilters(new InputFilter[]{specialCharLimit, maximumLength});
            if (position == selectedPosition) {
                // Posted with a 100 ms delay, so focus and the keyboard arrive after this bind
                // returns. This happens on every bind of the selected others row.
                viewHolder.otherInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        viewHolder.otherInput.requestFocus();
                        imm.showSoftInput(viewHolder.otherInput, 0);
                    }
                }, 100);
            }
            // Focusing the input of an unselected others row reports the row as clicked, then gives
            // up focus. Once the listener selects it and it rebinds, the delayed request above
            // focuses it. The row is reported first, because clearFocus may hand focus straight back
            // to this input. With no listener set, focus stays.
            viewHolder.otherInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // position is the value captured at this bind. The listener is replaced on
                    // each bind, so it always follows the latest position.
                    if (position != selectedPosition) {
                        if (hasFocus) {
                            if (listener != null) {
                                EditText editText = (EditText) view;
                                listener.onOptionClick(position);
                                editText.clearFocus();
                            }
                        }
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == ItemType.ITEM_TYPE_OPTION.ordinal()) {
            View view = layoutInflater.inflate(R.layout.list_item_option, parent, false);
            return new OptionViewHolder(view);
        } else {
            View view = layoutInflater.inflate(R.layout.list_item_option_other, parent, false);
            return new OtherViewHolder(view);
        }
    }

    /**
     * Ordinals serve as view types, and both getItemViewType and onCreateViewHolder compare
     * against them.
     */
    public enum ItemType {
        ITEM_TYPE_OPTION,
        ITEM_TYPE_OTHERS
    }

    public class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;

        public OptionViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is an index into the survey items here, because this holder is
            // only created for option rows.
            LabelSet item = (LabelSet) survey.getItems().get(getAdapterPosition());
            // The analytics detail carries the question id and the chosen item's option id.
            Analytics.logEvent("A5006", "00005", "QuestionId:"+survey.getId()+";OptionId:"+item.getOptionId());
            // Hides any open keyboard, such as one left by the others box, before the choice is
            // reported.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            if (listener != null) {
                listener.onOptionClick(getAdapterPosition());
            }
        }
    }

    public class OtherViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public EditText otherInput;
        TextView titleView;
        View container;

        public OtherViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(2131297049);
            otherInput = itemView.findViewById(R.id.other);
            container = itemView.findViewById(R.id.container);
            itemView.setOnClickListener(this);
            // Only afterTextChanged acts. It also fires when onBind calls setText, which keeps
            // otherText equal to the text shown.
            otherInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    otherText = s.toString();
                }
            });
        }

        @Override
        public void onClick(View v) {
            // Logged with OptionId:Other, because this row has no LabelSet.
            Analytics.logEvent("A5006", "00005", "QuestionId:"+survey.getId()+";OptionId:Other");
            if (listener != null) {
                listener.onOptionClick(getAdapterPosition());
            }
        }
    }

    /**
     * Receives the adapter position of the tapped or focused row. For the others row, that
     * position equals the number of survey items.
     */
    public interface OptionClickListener {
        public void onOptionClick(int position);
    }
}
