/*
 * Drives the eraser tool panel: it inflates the panel, fills the size and hardness seek bars from
 * its arguments, and forwards seek bar moves and taps on the eraser, redraw and zoom tools to an
 * EraserPresenter. Undo and redo taps go to an UndoRedoListener instead. The presenter calls back
 * through the EraserView methods to move the seek bars and turn undo and redo on or off. After the
 * first selection, each select method leaves exactly one of the three tool buttons selected. A
 * local broadcast can swap which action the eraser and redraw buttons trigger, and setPresenter
 * must run before onCreateView because view creation already calls into the presenter.
 */
package app.ui.eraser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import bigolive.filters.R;

import app.ui.callback.EraserCallbacks;
import app.ui.callback.EraserView;
import app.ui.callback.UndoRedoListener;

public class EraserFragment extends Fragment implements EraserView, EraserCallbacks {
    /**
     * Bundle keys under which newInstance stores the starting seek bar values and onCreate reads
     * them back.
     */
    private static final String ARG_SIZE = "size";
    private static final String ARG_HARDNESS = "hardness";
    /**
     * Starting seek bar positions read from the arguments in onCreate; they stay 0 when no
     * arguments were set, and are only used to fill the seek bars and their labels in
     * onCreateView.
     */
    public int size;
    public int hardness;

    /**
     * Receives tool and seek bar events; set through setPresenter, which also attaches this
     * fragment as its view.
     */
    public EraserPresenter presenter;
    public View rootView;
    public TextView hardnessCountText, sizeCountText;
    public SeekBar hardnessSeekBar, sizeSeekBar;
    public ImageView undoButton;
    public ImageView redoButton;
    /**
     * Receives undo and redo taps; while it is null those taps do nothing.
     */
    public UndoRedoListener listener;
    public LinearLayout eraserLayout;
    public LinearLayout redrawLayout;
    public LinearLayout zoomLayout;
    public ImageButton eraserButton;
    public ImageButton redrawButton;
    public ImageButton zoomButton;


    /**
     * Host activity captured in onCreate, so the same instance is used to register and later
     * unregister the toggle receiver.
     */
    public FragmentActivity activity;

    /**
     * Puts the starting size and hardness into the arguments bundle, which Android keeps when it
     * recreates the fragment, and onCreate reads them from there.
     */
    public static EraserFragment newInstance(int size, int hardness) {
        EraserFragment fragment = new EraserFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SIZE, size);
        args.putInt(ARG_HARDNESS, hardness);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Part of EraserView; this panel keeps no state of its own to reset, so the call does nothing.
     */
    @Override
    public void resetState() {

    }

    /**
     * This setter and the three after it skip the call while their view is still null, that is
     * before onCreateView has found it, so the presenter may call them early.
     */
    @Override
    public void setHardnessProgress(int progress) {
        if (hardnessSeekBar != null) {
            hardnessSeekBar.setProgress(progress);
        }
    }

    @Override
    public void setSizeProgress(int progress) {
        if (sizeSeekBar != null) {
            sizeSeekBar.setProgress(progress);
        }
    }

    @Override
    public void setRedoEnabled(boolean enabled) {
        if (redoButton != null) {
            redoButton.setEnabled(enabled);
        }
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        if (undoButton != null) {
            undoButton.setEnabled(enabled);
        }
    }

    /**
     * Receiver for the toggle broadcast; replaced on each registerToggleReceiver call and
     * unregistered in onDestroyView.
     */
    public ToggleReceiver toggleReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            size = getArguments().getInt(ARG_SIZE);
            hardness = getArguments().getInt(ARG_HARDNESS);
        }

        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.cut_eraser_fragment, container, false);
        hardnessCountText = rootView.findViewById(R.id.tvHardnessCount);
        sizeCountText = rootView.findViewById(R.id.tvSizeCount);
        sizeSeekBar = rootView.findViewById(R.id.seekbar_size_cut);
        hardnessSeekBar = rootView.findViewById(R.id.seekbar_hardness_cut);
        // The seek bars are filled before bindSeekBars attaches their listeners, so these starting
        // values are not reported to the presenter as size or hardness changes.
        sizeSeekBar.setProgress(size);
        hardnessSeekBar.setProgress(hardness);
        sizeCountText.setText(String.valueOf(size));
        hardnessCountText.setText(String.valueOf(hardness));
        undoButton = rootView.findViewById(R.id.btn_eraser_undo_cut);
        redoButton = rootView.findViewById(R.id.btn_eraser_redo_cut);

        eraserLayout = rootView.findViewById(R.id.layout_eraser);
        redrawLayout = rootView.findViewById(R.id.layout_redraw);
        zoomLayout = rootView.findViewById(R.id.layout_zoom);

        zoomButton = rootView.findViewById(R.id.btn_zoom_cut);
        eraserButton = rootView.findViewById(R.id.btn_eraser_cut);
        redrawButton = rootView.findViewById(R.id.btn_redraw_cut);


        // Starts with the eraser tool selected; this goes through clearSelection, which calls
        // presenter.setCursorEnabled(true), so the presenter must already be set at this point.
        selectEraser();

        // Undo and redo start off; the presenter turns them on through setUndoEnabled and
        // setRedoEnabled.
        undoButton.setEnabled(false);
        redoButton.setEnabled(false);

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUndo();
                }
            }
        });

        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRedo();
                }
            }
        });

        // Attaches this fragment to the presenter again now that its widgets exist; setPresenter
        // has already attached it once.
        if (presenter != null) {
            presenter.attachView(this);
        }

        // The eraser and redraw layouts and buttons each notify the presenter first and then
        // update the selected button; swapToolButtons may later replace the button listeners, but
        // never these layout ones.
        eraserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onEraserClicked();
                selectEraser();
            }
        });

        redrawLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onRedrawClicked();
                selectRedraw();
            }
        });

        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onEraserClicked();
                selectEraser();
            }
        });

        redrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onRedrawClicked();
                selectRedraw();
            }
        });

        // Zoom is not reported to the presenter as a tool; selectZoom only turns off the cursor
        // and the undo and redo buttons.
        zoomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectZoom();
            }
        });

        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectZoom();
            }
        });
        // Seek bar listeners and the toggle receiver are set up last, after every view they touch
        // has been found.
        bindSeekBars();
        registerToggleReceiver();

        return rootView;
    }

    /**
     * Each call creates a new receiver registered with the local broadcast manager of the activity
     * from onCreate; onDestroyView unregisters whichever one is current then.
     */
    public final void registerToggleReceiver() {
        toggleReceiver = new ToggleReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("toggle-broadcastintent");
        LocalBroadcastManager.getInstance(activity).registerReceiver(toggleReceiver, intentFilter);
    }

    /**
     * Reacts to the local toggle broadcast by swapping the actions of the eraser and redraw
     * buttons.
     */
    public class ToggleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("toggle-broadcastintent")) {
                // A missing isToggle extra counts as false, which restores the normal button
                // actions.
                boolean isToggle = intent.getBooleanExtra("isToggle", false);
                swapToolButtons(isToggle);
            }
        }
    }

    @Override
    public void onDestroyView() {

        // Unregistered before the view goes away, so a later broadcast cannot rewire buttons of a
        // destroyed view; uses the same activity that registered it.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(toggleReceiver);
        super.onDestroyView();
    }

    /**
     * With isToggle true, the redraw button selects the eraser and the eraser button selects
     * redraw; with false, each button selects its own tool again, as set up in onCreateView. The
     * layouts keep their original actions in both cases. For example, after a true broadcast a tap
     * on redrawButton calls onEraserClicked and marks eraserButton as selected.
     */
    public void swapToolButtons(boolean isToggle) {
        if (isToggle) {
            redrawButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onEraserClicked();
                    selectEraser();
                }
            });
            eraserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onRedrawClicked();
                    selectRedraw();
                }
            });
        } else {

            eraserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onEraserClicked();
                    selectEraser();
                }
            });
            redrawButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onRedrawClicked();
                    selectRedraw();
                }
            });

        }
    }

    /**
     * Stores the presenter and attaches this fragment at once; must be called before onCreateView,
     * because view creation already calls into the presenter.
     */
    public void setPresenter(EraserPresenter presenter) {
        this.presenter = presenter;
        presenter.attachView(this);
    }


    public void setListener(UndoRedoListener listener) {
        this.listener = listener;
    }


    /**
     * Each move updates the number label and forwards the new value, and lifting the finger sends
     * a separate touch-end event.
     */
    public final void bindSeekBars() {
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // fromUser is not checked, so progress set through setSizeProgress or
                // setHardnessProgress is also passed back to the presenter.
                sizeCountText.setText(String.valueOf(progress));
                presenter.onSizeChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                presenter.onSizeTouchEnd();
            }
        });

        hardnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                hardnessCountText.setText(String.valueOf(progress));
                presenter.onHardnessChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                presenter.onHardnessTouchEnd();
            }
        });
    }

    /**
     * Each select method clears all three buttons first, so only the one it names stays selected.
     */
    public void selectEraser() {
        clearSelection();
        eraserButton.setSelected(true);
    }

    public void selectRedraw() {
        clearSelection();
        redrawButton.setSelected(true);
    }

    /**
     * Order matters: clearSelection turns the cursor on, so it must run before
     * setCursorEnabled(false). Undo and redo are also turned off while zooming.
     */
    public void selectZoom() {

        clearSelection();
        zoomButton.setSelected(true);
        presenter.setCursorEnabled(false);
        setUndoEnabled(false);
        setRedoEnabled(false);
    }

    public void clearSelection() {
        redrawButton.setSelected(false);
        eraserButton.setSelected(false);
        zoomButton.setSelected(false);
        // Every tool change turns the cursor back on; only selectZoom switches it off again
        // afterwards.
        presenter.setCursorEnabled(true);
    }

    /**
     * Events the panel sends out; attachView hands the presenter the EraserView it calls back on.
     */
    public interface EraserPresenter {

        void attachView(EraserView view);

        void onEraserClicked();

        void onRedrawClicked();

        void onSizeChanged(int progress);

        void onSizeTouchEnd();

        void onHardnessChanged(int progress);

        void onHardnessTouchEnd();

        void setCursorEnabled(boolean enable);

    }
}
