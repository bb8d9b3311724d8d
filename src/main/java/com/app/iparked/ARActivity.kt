package com.app.iparked

import androidx.appcompat.app.AppCompatActivity

class ARActivity : AppCompatActivity()
