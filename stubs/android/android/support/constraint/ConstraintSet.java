// Stand-in for the constraint layout library's ConstraintSet: applyTo turns each connection (a side to the same side of
// the parent, or to the facing side of a sibling) into a RelativeLayout rule.
// RelativeLayout refuses circular rules, so the back link of a two-way chain is left out: across, the link is kept on
// the side of the chain's (last) MATCH_CONSTRAINT view, which spans between its anchors; down, a view hangs from its
// top, or is centred when tied to the parent's top and bottom.
package android.support.constraint;

import android.view.View;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

public class ConstraintSet {

    public static final int TOP = 3;
    public static final int BOTTOM = 4;
    public static final int START = 6;
    public static final int END = 7;

    // view id -> side -> {target id, target side, margin}
    private final Map<Integer, Map<Integer, int[]>> connections = new HashMap<>();

    /**
     * Copies nothing from the layout and only clears, unlike the library's clone, which reads
     * every child's constraints.
     */
    public void clone(ConstraintLayout layout) {
        connections.clear();
    }

    public void connect(int startID, int startSide, int endID, int endSide) {
        connect(startID, startSide, endID, endSide, 0);
    }

    public void connect(int startID, int startSide, int endID, int endSide, int margin) {
        connections.computeIfAbsent(startID, id -> new HashMap<>()).put(startSide, new int[]{endID, endSide, margin});
    }

    public void applyTo(ConstraintLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            Map<Integer, int[]> sides = connections.get(child.getId());
            if (sides == null) {
                continue;
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();
            boolean centred = toParent(layout, sides, TOP) && toParent(layout, sides, BOTTOM);
            int across = 0;
            for (Map.Entry<Integer, int[]> entry : sides.entrySet()) {
                int side = entry.getKey();
                int[] to = entry.getValue();
                boolean parent = to[0] == layout.getId();
                if (to[0] == child.getId() || (side == BOTTOM && sides.containsKey(TOP) && !centred)
                        || (!parent && isBackLink(layout, child.getId(), side, to))) {
                    continue;
                }
                if (side == START || side == END) {
                    across++;
                }
                if (centred && (side == TOP || side == BOTTOM)) {
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                } else if (parent) {
                    // Any side other than START, END or TOP, such as LEFT or BASELINE, becomes a
                    // bottom rule here, unlike the library, which keeps those sides apart.
                    params.addRule(side == START ? RelativeLayout.ALIGN_PARENT_START : side == END ? RelativeLayout.ALIGN_PARENT_END
                            : side == TOP ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
                } else {
                    params.addRule(side == START ? RelativeLayout.END_OF : side == END ? RelativeLayout.START_OF
                            : side == TOP ? RelativeLayout.BELOW : RelativeLayout.ABOVE, to[0]);
                }
                if (to[2] != 0) {
                    if (side == START) {
                        params.setMarginStart(to[2]);
                    } else if (side == END) {
                        params.setMarginEnd(to[2]);
                    } else if (side == TOP) {
                        params.topMargin = to[2];
                    } else {
                        params.bottomMargin = to[2];
                    }
                }
            }
            if (params.width == ConstraintLayout.LayoutParams.MATCH_CONSTRAINT && across < 2) {
                // a second MATCH_CONSTRAINT view of a chain, which RelativeLayout can't share the space with
                params.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            }
            child.setLayoutParams(params);
        }
    }

    private boolean toParent(ConstraintLayout layout, Map<Integer, int[]> sides, int side) {
        int[] to = sides.get(side);
        return to != null && to[0] == layout.getId() && to[1] == side;
    }

    /**
     * Whether the link is the dropped half of a two-way link between neighbours.
     */
    private boolean isBackLink(ConstraintLayout layout, int id, int side, int[] to) {
        Map<Integer, int[]> targetSides = connections.get(to[0]);
        int[] back = targetSides == null ? null : targetSides.get(to[1]);
        if (back == null || back[0] != id || back[1] != side) {
            return false;
        }
        if (side == TOP || side == BOTTOM) {
            return side == BOTTOM;
        }
        // the right-hand view of the pair keeps its link when it or a view after it fills the space
        return (side == END) == spansFrom(layout, side == END ? to[0] : id);
    }

    private boolean spansFrom(ConstraintLayout layout, int id) {
        for (int i = 0; i < layout.getChildCount() && id != layout.getId(); i++) {
            if (layout.findViewById(id).getLayoutParams().width == ConstraintLayout.LayoutParams.MATCH_CONSTRAINT) {
                return true;
            }
            int[] next = connections.getOrDefault(id, new HashMap<>()).get(END);
            if (next == null || next[1] != START) {
                return false;
            }
            id = next[0];
        }
        return false;
    }
}
