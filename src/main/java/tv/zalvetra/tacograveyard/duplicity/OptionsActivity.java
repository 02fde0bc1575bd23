/*
 * Shows the stored speed and level as checked radio buttons, then writes each new choice straight
 * into Options or Tetragon.COLOR_SCHEME, where the next game reads it. Both groups share one
 * listener, which matches the checked id against each array in turn, and back only closes the
 * screen.
 */
package tv.zalvetra.tacograveyard.duplicity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

/**
 * The options screen: the next game's speed and the level, which is Tetragon's colour scheme.
 */
public class OptionsActivity extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	// in the order of Options.GameSpeed
	private static final int[] SPEED_IDS = { R.id.speed_default, R.id.speed_fast, R.id.speed_reallyfast, R.id.speed_onfire };
	// indexed by Tetragon.COLOR_SCHEME
	private static final int[] LEVEL_IDS = { R.id.radio_freedom, R.id.radio_alleyway, R.id.radio_boxy };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options);

		RadioGroup speeds = findViewById(R.id.gamespeed);
		// The enum's ordinal picks the button, so SPEED_IDS must stay in GameSpeed's order and
		// have one id per speed.
		speeds.check(SPEED_IDS[Options.getInstance().getGameSpeed().ordinal()]);
		speeds.setOnCheckedChangeListener(this);

		RadioGroup levels = findViewById(R.id.levels);
		// Both checks run before the listener is set, so showing the stored choices does not write
		// them back.
		levels.check(LEVEL_IDS[Tetragon.COLOR_SCHEME]);
		levels.setOnCheckedChangeListener(this);

		findViewById(R.id.back_button).setOnClickListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only the group that changed reports checkedId, so only that group's loop finds a match.
		for (int i = 0; i < SPEED_IDS.length; ++i) {
			if (SPEED_IDS[i] == checkedId) {
				Options.getInstance().setGameSpeed(Options.GameSpeed.values()[i]);
			}
		}
		for (int i = 0; i < LEVEL_IDS.length; ++i) {
			if (LEVEL_IDS[i] == checkedId) {
				Tetragon.COLOR_SCHEME = i;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Nothing is saved here: each choice took effect when it was checked.
		finish();
	}
}
