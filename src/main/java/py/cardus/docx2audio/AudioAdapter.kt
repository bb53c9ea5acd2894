/*
 * Shows audio entries as RecyclerView rows, one per AudioFile, styling the row whose isPlaying
 * flag is set with a pause icon and accent colors. The list is replaced wholesale through
 * updateData, which rebinds every row, and each bound row passes taps to the constructor's
 * callback.
 */
package py.cardus.docx2audio

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import py.cardus.docx2audio.databinding.ListItemAudioBinding

class AudioAdapter(private val onItemClick: (AudioFile) -> Unit) : RecyclerView.Adapter<AudioAdapter.AudioViewHolder>() {

    /**
     * Starts empty, so getItemCount returns 0 until updateData is first called.
     */
    private var audioFiles: List<AudioFile> = emptyList()

    inner class AudioViewHolder(val binding: ListItemAudioBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioViewHolder {
        val binding = ListItemAudioBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return AudioViewHolder(binding)
    }

    /**
     * Both branches set background, text color and icon because recycled holders keep the previous
     * row's styling; without the else branch a reused row would stay highlighted.
     */
    override fun onBindViewHolder(holder: AudioViewHolder, position: Int) {
        val audioFile = audioFiles[position]
        val context: Context = holder.itemView.context

        holder.binding.textViewAudioName.text = audioFile.title

        // Cambiar el color de fondo, texto e icono para el elemento que está sonando
        if (audioFile.isPlaying) {
            // Usa un color para el texto y el fondo cuando está reproduciendo
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.componentBackground))
            holder.binding.textViewAudioName.setTextColor(ContextCompat.getColor(context, R.color.turquoise))
            holder.binding.iconPlay.setImageResource(R.drawable.ic_pause)
        } else {
            // Estado por defecto cuando no está reproduciendo
            holder.itemView.setBackgroundColor(Color.TRANSPARENT)
            holder.binding.textViewAudioName.setTextColor(ContextCompat.getColor(context, R.color.white))
            holder.binding.iconPlay.setImageResource(R.drawable.ic_play_circle)
        }

        // The listener captures the AudioFile bound here, so a rebind makes it report the item now
        // at this position.
        holder.itemView.setOnClickListener {
            onItemClick(audioFile)
        }
    }

    override fun getItemCount(): Int = audioFiles.size

    fun updateData(newAudioFiles: List<AudioFile>) {
        // Keeps the caller's list itself; notifyDataSetChanged then rebinds all visible rows, such
        // as after an isPlaying change.
        this.audioFiles = newAudioFiles
        notifyDataSetChanged()
    }
}
