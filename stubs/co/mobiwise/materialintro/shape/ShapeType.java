// Stand-in for MaterialIntroView: the spotlight's shape (looks only here).
package co.mobiwise.materialintro.shape;

public enum ShapeType {
    CIRCLE
}
