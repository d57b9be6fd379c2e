package app.repertoire.android

import org.json.JSONObject

// Builds a weekly plan from its JSON form.
internal val weeklyPlanFromJson: (JSONObject) -> WeeklyPlan = ::WeeklyPlan
