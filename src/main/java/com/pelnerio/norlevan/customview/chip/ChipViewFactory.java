/*
 * Builds the view that is drawn as a contact chip. A single view is inflated on the first call,
 * and its holder is kept in the view's tag. Later calls rebind that same view. Each returned view
 * is therefore overwritten by the next call, so a caller must finish with it, for example by
 * drawing it to a bitmap, before requesting another chip.
 */
package com.pelnerio.norlevan.customview.chip;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.customview.circleimageview.CircularImageView;
import com.pelnerio.norlevan.util.UiHelper;

import org.norlevan.ngn.model.NgnContact;

public class ChipViewFactory {
    private LayoutInflater inflater;
    private Context context;
    /**
     * The one reusable chip view shared by every getChipView call.
     */
    private View cachedView;

    public ChipViewFactory(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getChipView(NgnContact contact) {
        ChipViewHolder holder;

        // Only the first call inflates; it passes no parent, so the view is detached and can be
        // measured and drawn by hand.
        if (cachedView == null) {
            cachedView = inflater.inflate(R.layout.item_chip, null);
            holder = new ChipViewHolder(cachedView);
            cachedView.setTag(holder);

        } else
            holder = (ChipViewHolder) cachedView.getTag();

        holder.bind(contact);
        return cachedView;
    }

    class ChipViewHolder {
        private LinearLayout container;
        private TextView nameView;
        private CircularImageView avatarView;

        public ChipViewHolder(View view) {
            container = (LinearLayout) view.findViewById(R.id.ln);
            nameView = (TextView) container.findViewById(R.id.tv);
            avatarView = (CircularImageView) container.findViewById(R.id.iv);
            avatarView.setBorderColor(Color.BLACK);
        }

        public void bind(NgnContact contact) {
            String contactName = contact.getDisplayName();

            // Names longer than 10 characters are cut. For example, a 14-character name shows its
            // first 10 characters followed by "...".
            if (contactName.length() > 10)
                this.nameView.setText(contactName.substring(0, 10) + "...");
            else
                this.nameView.setText(contact.getDisplayName());

            // Group contacts get the red chip background; all others get the blue one.
            if (contact.isGroup())
                this.container.setBackgroundResource(R.drawable.background_chip_red);
            else
                this.container.setBackgroundResource(R.drawable.background_chip_blue);

            UiHelper.loadContactAvatar(contact, this.avatarView);
        }
    }
}
