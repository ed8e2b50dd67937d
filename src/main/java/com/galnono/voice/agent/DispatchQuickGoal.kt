package com.galnono.voice.agent

/** Runs the given text as a screen goal on the agent. */
internal suspend fun dispatchQuickGoal(text: String) {
    // Text goes to runScreenGoal unchanged, with no trimming or blank check.
    AgentController.runScreenGoal(text)
}
