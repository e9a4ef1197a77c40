package cz.obmerio.iaip.objects;

/**
 * pomocný objekt - sekce; has exactly the members of a Chapter
 */
public class Section extends Chapter {
}
