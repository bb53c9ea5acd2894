package py.cardus.docx2audio

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Este es el adaptador que se encarga de mostrar la página correcta en el ViewPager2 según
 * la pestaña que el usuario seleccione.
 */
class ViewPagerAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {

    // El número total de pestañas en nuestra aplicación (Creación y Biblioteca).
    override fun getItemCount(): Int = 2

    // Esta función crea el Fragmento correcto para cada posición de la pestaña.
    override fun createFragment(position: Int): Fragment {
        // Positions must match getItemCount. Adding a tab means changing both, or the new position
        // reaches the exception. Each call returns a new fragment instance for
        // FragmentStateAdapter to manage.
        return when (position) {
            // Si la pestaña seleccionada es la 0 (Creación), creamos el CreationFragment.
            0 -> CreationFragment()
            // Si es la pestaña 1 (Biblioteca), creamos el LibraryFragment.
            1 -> LibraryFragment()
            // Por seguridad, si llega otra posición, lanzamos un error.
            else -> throw IllegalStateException("Posición de pestaña inválida")
        }
    }
}
