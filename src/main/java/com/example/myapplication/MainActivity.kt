package com.example.myapplication

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

class MainActivity : AppCompatActivity() {
    private var boundService: InspectorService? = null
    private var isBound = false
    private lateinit var viewModel: InspectorViewModel

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val binder = service as InspectorService.LocalBinder
            boundService = binder.getService()
            isBound = true
            // Observation starts before any sync, so later service state changes reach the view
            // model.
            viewModel.observeService(boundService!!)
            
            // The service state is copied only if a recording is already running.
            if (boundService!!.serviceState.value.isRecording) {
                viewModel.syncServiceState(boundService!!.serviceState.value)
            }
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            isBound = false
            boundService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(InspectorViewModel::class.java)
        
        val intent = Intent(this, InspectorService::class.java)
        // The connection arrives asynchronously, so boundService is still null when setContent
        // first runs.
        bindService(intent, connection, Context.BIND_AUTO_CREATE)

        setContent {
            MainContainer(viewModel, boundService)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The isBound check keeps unbindService from running on a connection that is not bound.
        if (isBound) { unbindService(connection); isBound = false }
    }
}
