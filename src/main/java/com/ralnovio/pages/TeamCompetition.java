package com.ralnovio.pages;

import android.os.Bundle;

/**
 * A team's competition, shown the way TeamProgram shows a program.
 */
public class TeamCompetition extends TeamProgram {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getArguments().putString("jsonProgram", getArguments().getString("json"));
		super.onCreate(savedInstanceState);
	}
}
