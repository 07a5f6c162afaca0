/*
 * Shows FAQ entries as cards whose description expands and collapses when tapped. Binding sets the
 * title and description, then posts a runnable that collapses the description to height 0, keeps
 * its previously measured height as the expanded size, and installs the click listener. Each click
 * runs a 100 ms animator from 0 to 100 that interpolates the description's height and bottom
 * margin and the card's background color between two theme colors. The holder's isSelected flag
 * tracks whether the card is expanded, and the arrow icon turns 180 degrees about the X axis on
 * each tap.
 */
package io.jalvarex.adapter.faq;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.jalvarex.R;
import io.jalvarex.utility.FAQItem;

import java.util.ArrayList;
import java.util.List;

public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.ViewHolder> {

    /**
     * Length of the expand or collapse animation in milliseconds.
     */
    public static final int ITEM_ANIMATION_DURATION = 100;

    private List<FAQItem> items = new ArrayList<>();

    private Context context;

    public FaqAdapter(Context context, List<FAQItem> items) {
        this.context = context;
        // Stores the list reference. It must not be null, because getItemCount calls size on it.
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View root = LayoutInflater.from(context).inflate(R.layout.item_faq, viewGroup, false);

        return new FaqAdapter.ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // These views are looked up again on every bind rather than cached in the holder.
        final CardView card = holder.root.findViewById(R.id.card);

        final TextView titleView = holder.root.findViewById(R.id.title);
        final TextView subTitle = holder.root.findViewById(R.id.sub_title);
        final View icon = holder.root.findViewById(R.id.imgDpopDown);

        FAQItem item = items.get(position);

        titleView.setText(item.title);
        subTitle.setText(item.descr);

        // Posting defers the work until after the current layout pass, so the description has
        // already been measured at its full height.
        subTitle.post(new Runnable() {
            @Override
            public void run() {
                subTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
                // A recycled holder starts collapsed again, as its height now shows.
                holder.isSelected = false;
                holder.root.invalidate();

                // Still the height from the last measure pass, because the 0-height params only
                // apply at the next layout. It becomes the expanded target.
                final int fullHeight = subTitle.getMeasuredHeight();
                final int colorFromBack = ContextCompat.getColor(context, R.color.pale_teal_20_no_alpha);
                final int colorToBack = ContextCompat.getColor(context, R.color.pale_teal_40_no_alpha);

                // Used as both side margins. On expand it is also passed as marginTop, which sets
                // the final bottom margin.
                final int marginSide = (int) context.getResources().getDimension(R.dimen.fag_item_margin_side);

                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Expanding goes from height 0 to fullHeight and from the lighter to the
                        // stronger background color. Collapsing swaps both pairs and passes 0 as
                        // marginTop.
                        if (!holder.isSelected) {
                            animateFaqItem(card, subTitle, marginSide, marginSide, 0, fullHeight, colorFromBack, colorToBack);
                        } else {
                            animateFaqItem(card, subTitle, marginSide, 0, fullHeight, 0, colorToBack, colorFromBack);
                        }

                        icon.animate().rotationXBy(180);

                        holder.isSelected = !holder.isSelected;
                    }
                });
            }
        });


    }

    private void animateFaqItem(final View root, final View subTitle, final int marginSide, final int marginTop, final int heightFrom, int heightTo, int colorFrom, int colorTo) {

        // Height change per animation step, for example 0 to 200 px gives 2.0, so step 50 gives
        // height 100.
        final float heightCoef = (heightTo - heightFrom) / (float) 100;

        final int fromBlueBack = Color.blue(colorFrom);
        final int fromGreenBack = Color.green(colorFrom);
        final int fromRedBack = Color.red(colorFrom);
        final int fromAlphaBack = Color.alpha(colorFrom);

        // Per-step change of each color channel, for example blue 100 to 150 gives 0.5, so step 40
        // gives blue 120.
        final float blueDiffBack = (Color.blue(colorTo) - fromBlueBack) / (float) 100;
        final float greenDiffBack = (Color.green(colorTo) - fromGreenBack) / (float) 100;
        final float redDiffBack = (Color.red(colorTo) - fromRedBack) / (float) 100;
        final float alphaDiffBack = (Color.alpha(colorTo) - fromAlphaBack) / (float) 100;

        // Reduces to marginTop / 100. Expanding with marginTop equal to marginSide grows the
        // bottom margin to marginSide, while collapsing passes 0 and sets it to 0 for every step.
        final float marginBottomDiff = (marginSide - (marginSide - marginTop)) / (float) 100;

        // Steps 0 to 100 make every difference above a per-step amount.
        ValueAnimator animator = ValueAnimator.ofInt(0, 100);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                int animatedValue = (int) animation.getAnimatedValue();

                // The int cast truncates the fractional part, so intermediate heights round toward
                // heightFrom.
                int newHeight = (int) (heightFrom + (animatedValue * heightCoef));

                int newColor = getNewColor(animatedValue, blueDiffBack, greenDiffBack, redDiffBack, alphaDiffBack, fromAlphaBack, fromRedBack, fromGreenBack, fromBlueBack);

                root.setBackgroundColor(newColor);
                setHewHeight(subTitle, animatedValue, newHeight, marginSide, marginBottomDiff);

            }

        });
        animator.setDuration(ITEM_ANIMATION_DURATION);
        animator.start();
    }

    private int getNewColor(int animatedValue, float blueDiffBack, float greenDiffBack, float redDiffBack, float alphaDiffBack, int fromAlphaBack, int fromRedBack, int fromGreenBack, int fromBlueBack) {

        // Each channel moves linearly between two valid colors, so it stays within 0 to 255.
        int newAlpha = fromAlphaBack + (int) (alphaDiffBack * animatedValue);
        int newRed = fromRedBack + (int) (redDiffBack * animatedValue);
        int newGreen = fromGreenBack + (int) (greenDiffBack * animatedValue);
        int newBlue = fromBlueBack + (int) (blueDiffBack * animatedValue);

        return Color.argb(newAlpha, newRed, newGreen, newBlue);
    }


    private void setHewHeight(View view, int animatedValue, int newHeight, int marginSide, float marginBottomDiff) {
        // The cast holds because the posted runnable already replaced the params with
        // LinearLayout.LayoutParams.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.height = newHeight;
        // Side margins stay fixed and the top margin stays 0. Only the bottom margin grows with
        // the step.
        layoutParams.setMargins(marginSide, 0, marginSide, (int) (marginBottomDiff * animatedValue));
        view.setLayoutParams(layoutParams);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        private View root;

        /**
         * False means collapsed. The posted runnable resets it on every bind, because it also
         * collapses the description.
         */
        private boolean isSelected = false;

        public ViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
        }
    }
}
