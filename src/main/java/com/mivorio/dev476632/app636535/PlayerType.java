package com.mivorio.dev476632.app636535;

/** How tracks are played: streamed as they arrive */
enum PlayerType
{
	STREAM
}
