package com.example.tapcamera.ui.meipai
