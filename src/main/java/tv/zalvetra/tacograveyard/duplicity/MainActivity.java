package tv.zalvetra.tacograveyard.duplicity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher: a two-player game, a game against the computer, the options, or quit.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		findViewById(R.id.new_game_button).setOnClickListener(this);
		findViewById(R.id.new_singlePlayerGame_button).setOnClickListener(this);
		findViewById(R.id.options_button).setOnClickListener(this);
		findViewById(R.id.quit_game_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.new_game_button || id == R.id.new_singlePlayerGame_button) {
			// GameRenderer reads this in its constructor, so it is set before the game opens.
			Options.getInstance().setIsSinglePlayer(id == R.id.new_singlePlayerGame_button);
			startActivity(new Intent(this, GameActivity.class));
		} else if (id == R.id.options_button) {
			startActivity(new Intent(this, OptionsActivity.class));
		} else if (id == R.id.quit_game_button) {
			finish();
		}
	}
}
