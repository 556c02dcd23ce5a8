package com.belrobex.dixim.android.dmp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.belrobex.dixim.android.util.ListItem;

import java.util.ArrayList;

/**
 * The manager is itself the item list; onCreate adds items to the layout in list order.
 */
public class ContentGuidanceManager extends ArrayList<ContentGuidanceItem> {

    /**
	 * Serial Version
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Interface
	 */
    public interface GuidanceDismissListener {
    	public void onGuidanceDismissed();
    }
    
    /**
	 * Constants
	 */
	public static final String DIALOG_TAG = "content_guidance_dialog";
	
	/**
	 * Fields
	 */
	private ListItem target;
	private GuidanceDismissListener dismissListener;
	/**
	 * Set by Back and reset each time the dialog is created; when true, the selected item's
	 * onSelected is skipped.
	 */
	private boolean dismissedByBack;
	private boolean showCloseButton;
    
    /**
     * Dialog subclass
     */
    public static class GuidanceDialog extends Dialog {

        /**
    	 * Fields
    	 */
		private ContentGuidanceLayout layout;
        private ContentGuidanceManager manager;
        /**
         * Any message posted here dismisses the dialog; the layout receives it through
         * setDismissHandler.
         */
        private final Handler dismissHandler = new Handler() {
            /* (non-Javadoc)
             * @see android.os.Handler#handleMessage(android.os.Message)
             */
            @Override
            public void handleMessage(final Message msg) {
                dismiss();
                super.handleMessage(msg);
            }
        };

        /**
    	 * Constructor
    	 */
        public GuidanceDialog(Context context, int theme) {
            super(context, theme);
        }
        
        /**
    	 * Getters
    	 */
        public ContentGuidanceManager getManager() { return this.manager; }
        public ContentGuidanceLayout getLayout() { return this.layout; }

        /**
    	 * Add guidance item
    	 */
        public void addItem(ContentGuidanceItem item) {
            // Does nothing until onCreate has built the layout.
            if (layout != null) {
                layout.updateGuidanceItem(item, manager.target);
            }
        }

        /**
    	 * Methods
    	 */
        /* (non-Javadoc)
         * @see android.app.Dialog#dispatchTouchEvent(android.view.MotionEvent)
         */
        @Override
        public boolean dispatchTouchEvent(final MotionEvent event) {
            // Once the layout exists every touch is consumed here. A negative result cancels, 1
            // dismisses, and any other value keeps the dialog open.
            if (layout != null) {
                int result = layout.handleTouch(event);
                if (result < 0) {
                    cancel();
                } else if (result == 1) {
                    dismiss();
                }
                return true;
            }
            return super.dispatchTouchEvent(event);
        }

        /**
    	 * Handle back button press
         */
    	@Override
        public void onBackPressed() {
            // the flag must be set before the dialog gets dismissed
            manager.dismissedByBack = true;
            super.onBackPressed();
        }
    	
        /**
    	 * Create dialog
    	 */
        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.content_guidance_dialog);

            // Reset on each creation so Back in an earlier showing does not suppress this one's
            // selection.
            manager.dismissedByBack = false;
            
            layout = (ContentGuidanceLayout)findViewById(R.id.content_guidance_layout);
            layout.setFocusEnabled(manager.showCloseButton);
            // target must already be set, which showContentGuidance does before showing.
            layout.setTargetTitle(manager.target.getTitle());
            layout.setDismissHandler(dismissHandler);
            
            for (ContentGuidanceItem item : manager) {
                item.onDialogAttached(this, manager.target);
                layout.addGuidanceItem(item, manager.target);
            }
        }
    }

    /**
     * Wrapper DialogFragment
     */
    public static class GuidanceDialogFragment extends DialogFragment {

        private ContentGuidanceManager manager;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The system rebuilds the fragment without its manager when the activity is
            // recreated, e.g. on a rotation. Nothing can be shown then, so the fragment goes.
            if (manager == null) {
                setShowsDialog(false);
                dismiss();
            }
        }
        
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final GuidanceDialog result = new GuidanceDialog(getActivity(), R.style.ContentGuidanceDialog);
            result.manager = manager;
            result.setCanceledOnTouchOutside(true);
            return result;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            ContentGuidanceLayout layout = ((ContentGuidanceLayout) ((GuidanceDialog) dialog)
                    .findViewById(R.id.content_guidance_layout));
            // Order on dismissal: the selected item, then the dismiss listener, then every item's
            // onDialogDismissed.
            ContentGuidanceItem selected = layout.getSelectedItem();
            if (!manager.dismissedByBack && selected != null) {
                // run callback for selected item on dialog dismissal
                selected.onSelected(manager.target);
            }
            if (manager.dismissListener != null) {
                // notify dismissal
                manager.dismissListener.onGuidanceDismissed();
            }
            // notify all guidance items the dialog was dismissed
            for (ContentGuidanceItem item : manager) {
                item.onDialogDismissed();
            }            
        }
    }

    public void setDismissListener(final GuidanceDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Show content guidance dialog for the target DMP list item
     * 
     * @param fragmentManager the fragment manager
     * @param contentItem the target DMP list item for the content guidance dialog
     */
    public void showContentGuidance(final FragmentManager fragmentManager, ListItem contentItem) {
        // Both arguments are required.
        if(fragmentManager == null || contentItem == null)
            throw new IllegalArgumentException("ContentGuidanceManager.showContentGuidance()");
        
        // set item and titles
        target = contentItem;

        // show the content guidance as a dialog fragment
        final GuidanceDialogFragment result = new GuidanceDialogFragment();
        result.manager = this;
        result.show(fragmentManager, DIALOG_TAG);
    }

    public void setShowCloseButton(boolean show) {
        showCloseButton = show;
    }

}
