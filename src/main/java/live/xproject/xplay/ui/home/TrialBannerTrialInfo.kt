/*
 * Requests trial offer details from a fixed endpoint through the shared configApi.
 */
package live.xproject.xplay.ui.home

import live.xproject.xplay.data.remote.NetworkModule

internal suspend fun fetchTrialInfo() =
    NetworkModule.configApi.trialInfo("https://trial.example/api/trialinfo.php")
