/*
 * Steps every unfinished child with the same dt; a child that ends gets its finish hook at once
 * but no removeModifier call, and the set reports finished in the step where its last child ends,
 * so the base update then removes the set. An empty set finishes on its first update.
 */
package jp.co.solnevan.mtl.camerancollage.collage.modifier;

import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.mtl.camerancollage.collage.CollageObject;

/**
 * 複数の modifier を同時に進め、全部が終わったところで終わる.
 */
public class ModifierSet extends CollageModifier {
    private List<CollageModifier> mModifiers = new ArrayList<CollageModifier>();

    public ModifierSet() {
        super(0, 0);
    }

    public void addModifier(CollageModifier modifier) {
        mModifiers.add(modifier);
    }

    @Override
    protected boolean step(CollageObject object, long dt) {
        boolean finished = true;
        for (CollageModifier modifier : mModifiers) {
            if (!modifier.isFinished()) {
                if (modifier.step(object, dt)) {
                    modifier.onModifierFisnish(object);
                } else {
                    finished = false;
                }
            }
        }
        return finished;
    }

    @Override
    protected void apply(CollageObject object, float ratio) {
    }
}
