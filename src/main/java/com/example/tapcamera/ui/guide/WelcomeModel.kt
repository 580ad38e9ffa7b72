/*
 * View model with only what AppViewModel provides.
 */
package com.example.tapcamera.ui.guide

import com.example.tapcamera.data.AppViewModel

class WelcomeModel : AppViewModel()
