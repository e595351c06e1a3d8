/*
 * Adapts a RecyclerNoteItemProvider to advrecyclerview's swipe manager: adapter positions map
 * straight to provider items, and a null item marks the header. The pinned state lives on each
 * Note. The swipe result actions set it, and onBindViewHolder reads it back, so the rebind that
 * notifyItemChanged triggers restores the row's slide. Taps on a row and its buttons go to the
 * EventListener, and a pin is reported only after the slide animation ends.
 */
package com.velberia.buno.UI.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.velberia.buno.Model.Note;
import com.velberia.buno.R;
import com.velberia.buno.UI.Interfaces.EventListener;
import com.velberia.buno.UI.Interfaces.Swipeable;
import com.velberia.buno.UI.Provider.RecyclerNoteItemProvider;

/**
 * Swipeable note list. Row 0 is the provider's null header entry, shown as a spacer under the
 * collapsed note panel. Swiping a note left pins it open over its delete, share and move buttons;
 * swiping it right or cancelling the swipe closes it.
 */
public class NoteListSwipeableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements SwipeableItemAdapter<RecyclerView.ViewHolder>, Swipeable {

    /**
     * View types follow from whether the provider returns null at a position.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_NOTE = 1;
    /**
     * A pinned row is slid left by half its width, which uncovers the three buttons that fill the
     * right half of the behind row.
     */
    private static final float PINNED_SLIDE_AMOUNT = -0.5f;

    /**
     * May be null; every forwarding call checks it first.
     */
    private EventListener mEventListener;
    private Context mContext;
    private RecyclerNoteItemProvider mProvider;

    public NoteListSwipeableAdapter(Context context, RecyclerNoteItemProvider provider) {
        this.mContext = context;
        this.mProvider = provider;
        // advrecyclerview's swipe manager needs stable ids
        setHasStableIds(true);
    }

    public void setEventListener(EventListener eventListener) {
        this.mEventListener = eventListener;
    }

    @Override
    public long getItemId(int position) {
        Note note = mProvider.getItem(position);
        // Note ids start at 1, so the header keeps 0 to itself.
        return note == null ? 0 : note.getId();
    }

    @Override
    public int getItemViewType(int position) {
        return mProvider.getItem(position) == null ? TYPE_HEADER : TYPE_NOTE;
    }

    @Override
    public int getItemCount() {
        return mProvider.getCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The header has no listeners or swipe container, so a plain holder is enough and
        // onBindViewHolder skips it.
        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.note_list_header, parent, false));
        }

        final NoteViewHolder holder = new NoteViewHolder(inflater.inflate(R.layout.note_list_item, parent, false));

        // Positions are read at tap time, so rows moved since binding report where they are now.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventListener != null) {
                    // Unlike the buttons, a row tap hands over the item view rather than a
                    // position.
                    mEventListener.onItemViewClicked(holder.itemView);
                }
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventListener != null) {
                    // getAdapterPosition can be NO_POSITION (-1) while the row is being removed or
                    // laid out, and the listener receives that value unchanged.
                    mEventListener.onDeleteIconClicked(holder.getAdapterPosition());
                }
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventListener != null) {
                    mEventListener.onShareIconClicked(holder.getAdapterPosition());
                }
            }
        });
        holder.moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventListener != null) {
                    mEventListener.onMoveItemClicked(holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Header rows have nothing to bind.
        if (!(viewHolder instanceof NoteViewHolder)) {
            return;
        }
        NoteViewHolder holder = (NoteViewHolder) viewHolder;
        Note note = mProvider.getItem(position);

        holder.title.setText(note.getNoteTitle());
        holder.content.setText(note.getNoteContent());

        // Left swipe is capped at the pinned amount and right swipe at zero, so the row can slide
        // only left, at most -0.5 of its width.
        holder.setMaxLeftSwipeAmount(PINNED_SLIDE_AMOUNT);
        holder.setMaxRightSwipeAmount(0);
        // A note being deleted is shown closed at once.
        holder.setSwipeItemHorizontalSlideAmount(
                note.isPinned() && !note.isDeleting() ? PINNED_SLIDE_AMOUNT : 0);
    }

    @Override
    public int onGetSwipeReactionType(RecyclerView.ViewHolder holder, int position, int x, int y) {
        // The header row cannot be swiped in either direction.
        if (mProvider.getItem(position) == null) {
            return REACTION_CAN_NOT_SWIPE_ANY;
        }
        // Both directions are allowed so that a right swipe can close a pinned row through
        // UnpinResultAction.
        return REACTION_CAN_SWIPE_BOTH_H;
    }

    /**
     * Nothing is drawn here; what shows behind the sliding container comes from the note_list_item
     * layout itself.
     */
    @Override
    public void onSetSwipeBackground(RecyclerView.ViewHolder holder, int position, int type) {
    }

    @Override
    public SwipeResultAction onSwipeItem(RecyclerView.ViewHolder holder, int position, int result) {
        // A left swipe pins. A right swipe or a cancelled swipe unpins while the position is still
        // valid; with NO_POSITION no action is returned.
        if (result == RESULT_SWIPED_LEFT) {
            return new PinResultAction(position);
        }
        if (position != RecyclerView.NO_POSITION) {
            return new UnpinResultAction(position);
        }
        return null;
    }

    /**
     * Leaves the row at its swiped position, marks the note pinned and rebinds it. mSetPinned
     * records whether this action changed the state, so onItemPinned fires only for a note that
     * was not pinned before.
     */
    private class PinResultAction extends SwipeResultActionMoveToSwipedDirection {
        private final int mPosition;
        private boolean mSetPinned;

        PinResultAction(int position) {
            mPosition = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();
            // No null check is needed here, because the header cannot be swiped and so never
            // reaches a left-swipe result.
            Note note = mProvider.getItem(mPosition);
            if (!note.isPinned()) {
                note.setPinned(true);
                // The rebind runs onBindViewHolder, which sets the slide amount from the new
                // pinned flag.
                notifyItemChanged(mPosition);
                mSetPinned = true;
            }
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
            // Reported only once the slide has finished, and only if this action did the pinning.
            if (mSetPinned && mEventListener != null) {
                mEventListener.onItemPinned(mPosition);
            }
        }
    }

    /**
     * The default result returns the row to rest; the note then loses its pinned flag and is
     * rebound closed.
     */
    private class UnpinResultAction extends SwipeResultActionDefault {
        private final int mPosition;

        UnpinResultAction(int position) {
            mPosition = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();
            Note note = mProvider.getItem(mPosition);
            // getItem returns null for the header position, which this check passes over.
            if (note != null && note.isPinned()) {
                note.setPinned(false);
                notifyItemChanged(mPosition);
            }
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Only container slides during a swipe; the delete, share and move buttons stay in place
     * behind it.
     */
    static class NoteViewHolder extends AbstractSwipeableItemViewHolder {
        View container;
        TextView title;
        TextView content;
        ImageButton deleteButton;
        ImageButton shareButton;
        ImageButton moveButton;

        NoteViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.note_container);
            title = (TextView) itemView.findViewById(R.id.note_title);
            content = (TextView) itemView.findViewById(R.id.note_content);
            deleteButton = (ImageButton) itemView.findViewById(R.id.note_delete_button);
            shareButton = (ImageButton) itemView.findViewById(R.id.note_share_button);
            moveButton = (ImageButton) itemView.findViewById(R.id.note_move_button);
        }

        @Override
        public View getSwipeableContainerView() {
            return container;
        }
    }
}
